#!/bin/sh
# Stand-in for outside code that cannot be had: WebSphere's ws_ant.sh, called by WebSphereDeployer
# as <was.profile.server.path>/bin/ws_ant.sh <target> -buildfile <file> -DdeployEar=<ear>
# -Dapplication.name=<name>. It does not run the build file against a server: it refuses a
# missing build file or one without the target, and an install whose <deployEar.dir>/<ear> is no
# file (deployEar.dir from the deployment-config.properties beside the build file). It records
# the state of each application in the file <profile>/installedApps/<name> ("installed <ear>" or
# "started <ear>") and appends every call to <profile>/installedApps/ws_ant.log, where <profile>
# is the folder above this script's bin folder. Targets: install-app, start-app, uninstall-app.
target=$1
buildfile=
ear=
app=
prev=
for arg in "$@"; do
	[ "$prev" = -buildfile ] && buildfile=$arg
	prev=$arg
	case $arg in
	-DdeployEar=*) ear=${arg#-DdeployEar=} ;;
	-Dapplication.name=*) app=${arg#-Dapplication.name=} ;;
	esac
done
dir=$(cd "$(dirname "$0")/.." && pwd)/installedApps
mkdir -p "$dir" || exit 1
echo "$target $ear $app" >> "$dir/ws_ant.log"
if [ -z "$app" ]; then
	echo "BUILD FAILED: application.name is not set"
	exit 1
fi
if [ ! -f "$buildfile" ] || ! grep -q "<target name=\"$target\"" "$buildfile"; then
	echo "BUILD FAILED: no target $target in build file $buildfile"
	exit 1
fi
state="$dir/$app"
installed=
[ -f "$state" ] && installed=$(cut -d' ' -f2- "$state")
case $target in
install-app)
	eardir=$(sed -n 's/^deployEar\.dir[ \t]*=[ \t]*//p' "$(dirname "$buildfile")/deployment-config.properties" 2>/dev/null)
	if [ ! -f "$eardir/$ear" ]; then
		echo "BUILD FAILED: $eardir/$ear is not a file"
		exit 1
	fi
	if [ -n "$installed" ]; then
		echo "An application with name \"$app\" already exists."
		exit 1
	fi
	echo "installed $ear" > "$state"
	echo "Installed $ear as $app" ;;
start-app|uninstall-app)
	if [ -z "$installed" ]; then
		echo "BUILD FAILED: application $app is not installed"
		exit 1
	fi
	case $target in
	start-app) echo "started $installed" > "$state"; echo "Started $app" ;;
	uninstall-app) rm -f "$state"; echo "Uninstalled $app" ;;
	esac ;;
*)
	echo "BUILD FAILED: unknown target $target"
	exit 1 ;;
esac
echo "BUILD SUCCESSFUL"
