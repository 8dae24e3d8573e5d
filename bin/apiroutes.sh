#!/usr/bin/env bash
# apiroutes.sh <api dir>: lists the route patterns of the api dir
exec "$(dirname "$0")/run-main.sh" com.rennero.smart.api.core.APIRoutes "$@"
