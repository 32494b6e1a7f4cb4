#!/bin/sh
# Starts the Caldador Launcher with this script's folder as the program root (instances and logs go there).
# An optional argument is an .iris or .irisconsole file to launch.
root=$(cd "$(dirname "$0")" && pwd)
if [ $# -gt 0 ] && [ -e "$1" ]; then
    file=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    shift
    set -- "$file" "$@"
fi
cd "$root" && exec java -jar caldador-launcher.jar "$@"
