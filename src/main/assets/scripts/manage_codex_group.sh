#!/system/bin/sh
# Codex package group, installed as home/.blackwall-manage-codex-group.sh.
#   status   prints whether each Codex command is on PATH; exits 1 when one is missing
#   install  (re)installs the group's packages with the runtime's package helper, bwpkg
home=${BLACKWALL_APP_HOME:-$(cd "$(dirname "$0")" && pwd)}
prefix=${BLACKWALL_PREFIX:-$(dirname "$home")/runtime/current/usr}
PATH=$home/bin:$prefix/bin:$PATH
group=$home/.blackwall-profile-assets/package-groups/codex.txt
[ -f "$group" ] || { echo "missing $group" >&2; exit 1; }
case $1 in
    status)
        missing=$(sed -e 's/#.*//' "$group" | while read -r package command; do
            [ -z "$command" ] || command -v "$command" >/dev/null 2>&1 || printf '%s ' "$command"
        done)
        if [ -z "$missing" ]; then echo "codex group installed"; exit 0; fi
        echo "codex group not installed; missing: $missing"
        exit 1 ;;
    install)
        packages=$(sed -e 's/#.*//' "$group" | while read -r package command; do
            [ -z "$package" ] || printf '%s ' "$package"
        done)
        command -v bwpkg >/dev/null 2>&1 || { echo "no package helper (bwpkg) in this runtime" >&2; exit 1; }
        exec bwpkg install $packages ;;
    *)
        echo "usage: $0 status|install" >&2
        exit 2 ;;
esac
