#!/usr/bin/env bash
# apivalidate.sh <api dir>: validates the metadata of the api dir, exit 1 on errors
exec "$(dirname "$0")/run-main.sh" com.rennero.smart.api.yamlvalidation.YAMLValidation "$@"
