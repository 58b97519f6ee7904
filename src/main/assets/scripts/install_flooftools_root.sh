#!/system/bin/sh
# Installs the FloofClaw tools (package group flooftools) into the runtime prefix with the
# runtime's package helper, bwpkg; installed as home/.blackwall-install-flooftools-root.sh and run
# by the Full Environment provisioning. Without a package helper it installs nothing and says so.
home=${BLACKWALL_APP_HOME:-$(cd "$(dirname "$0")" && pwd)}
prefix=${BLACKWALL_PREFIX:-$(dirname "$home")/runtime/current/usr}
PATH=$home/bin:$prefix/bin:$PATH
group=$home/.blackwall-profile-assets/package-groups/flooftools.txt
[ -f "$group" ] || { echo "missing $group" >&2; exit 1; }
packages=$(sed -e 's/#.*//' "$group" | while read -r package command; do
    [ -z "$package" ] || printf '%s ' "$package"
done)
command -v bwpkg >/dev/null 2>&1 && exec bwpkg install $packages
echo "no package helper (bwpkg) in this runtime; flooftools packages not installed: $packages"
