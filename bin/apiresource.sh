#!/usr/bin/env bash
# apiresource.sh <api dir>: loads and lists the resources of the api dir
exec "$(dirname "$0")/run-main.sh" com.rennero.smart.api.core.APIResource "$@"
