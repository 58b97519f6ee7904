#!/system/bin/sh
# FloofClaw tools check, installed as home/.blackwall-install-flooftools-verify.sh. It fails when
# the flooftools package group is missing and reports which of its commands are on PATH.
home=${BLACKWALL_APP_HOME:-$(cd "$(dirname "$0")" && pwd)}
prefix=${BLACKWALL_PREFIX:-$(dirname "$home")/runtime/current/usr}
PATH=$home/bin:$prefix/bin:$PATH
group=$home/.blackwall-profile-assets/package-groups/flooftools.txt
[ -f "$group" ] || { echo "FAIL: missing $group"; exit 1; }
sed -e 's/#.*//' "$group" | while read -r package command; do
    [ -n "$command" ] || continue
    if command -v "$command" >/dev/null 2>&1; then echo "ok: $command"; else echo "not installed: $command ($package)"; fi
done
exit 0
