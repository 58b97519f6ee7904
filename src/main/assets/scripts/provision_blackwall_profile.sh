#!/system/bin/sh
# Blackwall profile provisioner, installed as home/.blackwall-provision-profile.sh.
# ApkInstallWorker.prepareProvisioning runs it as `sh .blackwall-provision-profile.sh PROFILE`
# (PROFILE is app-builder or full) with BLACKWALL_FILES_DIR, BLACKWALL_APP_HOME and
# BLACKWALL_PREFIX set; without them the paths follow from this file's place in home.
# It writes, under files/state/provisioning:
#   status                         schema, profile, state (running|ready|failed), phase,
#                                  updated_at (epoch ms) and message, read by ProvisioningMonitor,
#                                  LocalRuntimeService and CoreAssetInstaller
#   phases/<phase>.complete        one marker per finished phase; a rerun skips them
#   <profile>-v<version>.complete  the schema 3 marker CoreAssetInstaller.isProfileComplete checks
#   active.lock/pid                this run's pid while it runs
#   provision.log                  this run's log; onboarding shows its last line

profile=$1
case $profile in
    app-builder|full) ;;
    *) echo "usage: $0 app-builder|full" >&2; exit 2 ;;
esac
home=${BLACKWALL_APP_HOME:-$(cd "$(dirname "$0")" && pwd)}
files=${BLACKWALL_FILES_DIR:-$(dirname "$home")}
prefix=${BLACKWALL_PREFIX:-$files/runtime/current/usr}
assets=$home/.blackwall-profile-assets
state=$files/state/provisioning
HOME=$home
PREFIX=$prefix
PATH=$home/bin:$prefix/bin:$PATH
export HOME PREFIX PATH

mkdir -p "$state/phases" || exit 1
log_file=$state/provision.log

now_ms() { echo "$(date +%s)000"; }
log() { printf '%s\n' "$*"; printf '%s\n' "$*" >> "$log_file"; }
sha() { set -- $(sha256sum "$1"); echo "$1"; }

# STATE PHASE MESSAGE: replaces the status file in one rename.
write_status() {
    printf 'schema=1\nprofile=%s\nstate=%s\nphase=%s\nupdated_at=%s\nmessage=%s\n' \
        "$profile" "$1" "$2" "$(now_ms)" "$3" > "$state/.status.tmp.$$" &&
        mv -f "$state/.status.tmp.$$" "$state/status"
}

phase=starting
fail() {
    log "failed: $1"
    write_status failed "$phase" "$1"
    exit 1
}

# One run at a time; a lock left by a dead run is taken over.
if ! mkdir "$state/active.lock" 2>/dev/null; then
    other=$(cat "$state/active.lock/pid" 2>/dev/null)
    if [ -n "$other" ] && [ -d "/proc/$other" ]; then
        echo "provisioning is already running (pid $other)" >&2
        exit 1
    fi
    rm -rf "$state/active.lock"
    mkdir "$state/active.lock" || exit 1
fi
echo $$ > "$state/active.lock/pid"
trap 'rm -rf "$state/active.lock"' EXIT
trap 'fail "Provisioning was interrupted"' HUP INT TERM

: > "$log_file"
log "provisioning $profile in $home"
write_status running starting "Preparing the shared Wishware environment"

[ -f "$assets/toolchain.lock" ] || fail "The profile assets are not installed"
. "$assets/toolchain.lock"
app_builder_version=$BLACKWALL_APP_BUILDER_PROFILE_VERSION
full_version=$BLACKWALL_FULL_PROFILE_VERSION
for version in "$app_builder_version" "$full_version"; do
    case $version in
        ''|*[!A-Za-z0-9._-]*) fail "toolchain.lock has an invalid profile version" ;;
    esac
done
contract=$(sed -n 's/^profile_asset_contract_sha256=//p' "$assets/profile-asset-contract.properties" 2>/dev/null)
printf '%s\n' "$contract" | grep -Eqx '[0-9a-f]{64}' || fail "The profile asset contract is missing or invalid"

# NAME MESSAGE COMMAND...: runs COMMAND unless the phase already finished under this contract.
run_phase() {
    phase=$1
    marker=$state/phases/$1.complete
    if grep -qx "profile_asset_contract_sha256=$contract" "$marker" 2>/dev/null; then
        log "$1: already complete"
        return 0
    fi
    message=$2
    write_status running "$1" "$message"
    log "$1: $message"
    shift 2
    "$@" >> "$log_file" 2>&1 || fail "$message failed (see state/provisioning/provision.log)"
    # The temporary name starts with a dot so that no phase-name prefix matches it.
    printf 'profile_asset_contract_sha256=%s\ncompleted_at=%s\n' "$contract" "$(now_ms)" \
        > "$state/phases/.tmp.$$" && mv -f "$state/phases/.tmp.$$" "$marker" \
        || fail "Cannot record phase $phase"
}

# GROUP...: installs the packages of each group with the runtime's package helper, bwpkg.
install_groups() {
    for group in "$@"; do
        packages=$(sed -e 's/#.*//' "$assets/package-groups/$group.txt" | while read -r package command; do
            [ -z "$package" ] || printf '%s ' "$package"
        done)
        if command -v bwpkg >/dev/null 2>&1; then
            bwpkg install $packages || return 1
        else
            echo "no package helper (bwpkg) in this runtime; $group packages not installed: $packages"
        fi
    done
}

lay_out_workspace() {
    mkdir -p "$home/projects" "$home/.codex" &&
        cp "$assets/context/AGENTS.md" "$home/projects/AGENTS.md" &&
        cp "$assets/context/android-build-guide.md" "$home/projects/ANDROID_BUILD_GUIDE.md" &&
        cp "$assets/context/CODEX_HOME_AGENTS.md" "$home/.codex/AGENTS.md"
}

# SCOPE VERSION MANIFEST: writes the completion marker that CoreAssetInstaller checks.
write_complete() {
    printf 'schema=3\nscope=%s\nprofile_version=%s\nprofile_asset_contract_sha256=%s\ntoolchain_lock_sha256=%s\napp_builder_manifest_sha256=%s\nprofile_manifest_sha256=%s\ncompleted_at=%s\n' \
        "$1" "$2" "$contract" "$(sha "$assets/toolchain.lock")" \
        "$(sha "$assets/package-groups/app-builder.txt")" "$(sha "$assets/package-groups/$3.txt")" \
        "$(now_ms)" > "$state/.complete.tmp.$$" &&
        mv -f "$state/.complete.tmp.$$" "$state/$1-v$2.complete" || fail "Cannot record the $1 completion marker"
    log "$1 version $2 complete"
}

# The factory signing key that the app prepared, for builds run later in this home.
if [ -n "$WISHWARE_FACTORY_SIGNING_ROOT" ]; then
    printf 'signing_root=%s\nsigner_sha256=%s\n' "$WISHWARE_FACTORY_SIGNING_ROOT" \
        "$WISHWARE_FACTORY_SIGNER_SHA256" > "$home/.blackwall-factory-signing.properties" \
        || fail "Cannot record the factory signing key"
fi

v=$app_builder_version
run_phase "app-builder-context-v$v" "Laying out the project workspace and build guide" lay_out_workspace
run_phase "app-builder-native-v$v" "Installing the developer toolchain" install_groups app-builder
run_phase "app-builder-google-sdk-v$v" "Installing the Android SDK packages" install_groups android
run_phase "app-builder-verify-v$v" "Checking the App Builder" sh "$home/.blackwall-verify-app-builder.sh"
write_complete app-builder "$v" app-builder
ready_message="App Builder is ready"

if [ "$profile" = full ]; then
    v=$full_version
    run_phase "full-flooftools-v$v" "Installing the FloofClaw tools" sh "$home/.blackwall-install-flooftools-root.sh"
    run_phase "full-packages-v$v" "Installing the Full Environment packages" install_groups claude full
    run_phase "full-verify-v$v" "Checking the Full Environment" sh "$home/.blackwall-verify-full-environment.sh"
    write_complete full "$v" full
    ready_message="Full Environment is ready"
fi

phase=complete
write_status ready complete "$ready_message" || fail "Cannot record the ready state"
log "$ready_message"
exit 0
