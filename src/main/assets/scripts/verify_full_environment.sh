#!/system/bin/sh
# Full Environment check, installed as home/.blackwall-verify-full-environment.sh and run by the
# provisioner's full-verify phase: the App Builder check, the FloofClaw tools check, and a report
# of the Claude and Full Environment commands on PATH.
home=${BLACKWALL_APP_HOME:-$(cd "$(dirname "$0")" && pwd)}
prefix=${BLACKWALL_PREFIX:-$(dirname "$home")/runtime/current/usr}
PATH=$home/bin:$prefix/bin:$PATH
result=0
sh "$home/.blackwall-verify-app-builder.sh" || result=1
sh "$home/.blackwall-install-flooftools-verify.sh" || result=1
for group in claude full; do
    sed -e 's/#.*//' "$home/.blackwall-profile-assets/package-groups/$group.txt" | while read -r package command; do
        [ -n "$command" ] || continue
        if command -v "$command" >/dev/null 2>&1; then echo "ok: $command"; else echo "not installed: $command ($package)"; fi
    done
done
exit $result
