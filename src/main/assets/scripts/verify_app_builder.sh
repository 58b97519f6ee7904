#!/system/bin/sh
# App Builder check, installed as home/.blackwall-verify-app-builder.sh and run by the
# provisioner's verify phase. It fails when the installed profile assets differ from their
# contract or the project workspace is incomplete, and reports which App Builder and Android SDK
# commands are on PATH (those are installed only where the runtime has a package helper).
home=${BLACKWALL_APP_HOME:-$(cd "$(dirname "$0")" && pwd)}
prefix=${BLACKWALL_PREFIX:-$(dirname "$home")/runtime/current/usr}
PATH=$home/bin:$prefix/bin:$PATH
assets=$home/.blackwall-profile-assets
result=0

# The lines `sha256sum` prints for the core assets, named by their asset paths, in
# CoreAssetInstaller order; profile_asset_contract_sha256 is the SHA-256 of these lines.
contract_lines() {
    while read -r asset target; do
        set -- $(sha256sum "$home/$target" 2>/dev/null)
        printf '%s  %s\n' "${1:-missing}" "$asset"
    done <<END
scripts/install_flooftools_root.sh .blackwall-install-flooftools-root.sh
scripts/install_flooftools_verify.sh .blackwall-install-flooftools-verify.sh
scripts/provision_blackwall_profile.sh .blackwall-provision-profile.sh
scripts/manage_codex_group.sh .blackwall-manage-codex-group.sh
scripts/verify_app_builder.sh .blackwall-verify-app-builder.sh
scripts/verify_full_environment.sh .blackwall-verify-full-environment.sh
scripts/blackwall-app bin/blackwall-app
profile/toolchain.lock .blackwall-profile-assets/toolchain.lock
profile/package-groups/android.txt .blackwall-profile-assets/package-groups/android.txt
profile/package-groups/app-builder.txt .blackwall-profile-assets/package-groups/app-builder.txt
profile/package-groups/claude.txt .blackwall-profile-assets/package-groups/claude.txt
profile/package-groups/codex.txt .blackwall-profile-assets/package-groups/codex.txt
profile/package-groups/flooftools.txt .blackwall-profile-assets/package-groups/flooftools.txt
profile/package-groups/full.txt .blackwall-profile-assets/package-groups/full.txt
context/AGENTS.md .blackwall-profile-assets/context/AGENTS.md
context/CODEX_HOME_AGENTS.md .blackwall-profile-assets/context/CODEX_HOME_AGENTS.md
context/android-build-guide.md .blackwall-profile-assets/context/android-build-guide.md
END
}
set -- $(contract_lines | sha256sum)
expected=$(sed -n 's/^profile_asset_contract_sha256=//p' "$assets/profile-asset-contract.properties" 2>/dev/null)
if [ "$1" = "$expected" ]; then
    echo "ok: profile assets match their contract"
else
    echo "FAIL: profile assets do not match their contract ($1)"
    result=1
fi

for file in "$home/projects/AGENTS.md" "$home/projects/ANDROID_BUILD_GUIDE.md" "$home/.codex/AGENTS.md"; do
    if [ -s "$file" ]; then echo "ok: $file"; else echo "FAIL: missing $file"; result=1; fi
done
[ -x "$home/bin/blackwall-app" ] && echo "ok: blackwall-app" || { echo "FAIL: blackwall-app is not executable"; result=1; }

for group in app-builder android; do
    sed -e 's/#.*//' "$assets/package-groups/$group.txt" | while read -r package command; do
        [ -n "$command" ] || continue
        if command -v "$command" >/dev/null 2>&1; then echo "ok: $command"; else echo "not installed: $command ($package)"; fi
    done
done
exit $result
