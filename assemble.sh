#!/bin/bash
# Lays out the runnable program under target/dboptimizer as the platform's installer does:
# plugins/<symbolic name>_<version>.jar for every bundle (plain jars wrapped by bnd) and configuration/config.ini.
set -e
cd target
rm -rf dboptimizer wrapped && mkdir -p dboptimizer/plugins dboptimizer/configuration wrapped
header() {
	unzip -p "$1" META-INF/MANIFEST.MF | tr -d '\r' | sed ':a;N;$!ba;s/\n //g' | sed -n "s/^$2: *\([^;]*\).*/\1/p"
}
printf 'Export-Package: *;version=${Bundle-Version}\nImport-Package: *\n-noimportjava: true\n' > wrapped/wrap.bnd
jar cfm wrapped/intro.help.jar ../fragment/MANIFEST.MF
bundles=
for jar in *.jar wrapped/intro.help.jar deps/*.jar; do
	name=$(header "$jar" Bundle-SymbolicName)
	version=$(header "$jar" Bundle-Version)
	if [ -z "$name" ]; then
		base=$(basename "$jar" .jar)
		name=org.apache.${base%-*}
		version=${base##*-}
		case $base in
		batik-shared-resources-*) continue ;;
		xml-apis-ext-*) name=org.w3c.css.sac version=1.3.4 ;;
		esac
		name=${name//-/.}
		java -jar bnd/bnd.jar wrap -p wrapped/wrap.bnd -b $name -v $version -o wrapped/$name.jar "$jar"
		jar=wrapped/$name.jar
	fi
	cp "$jar" dboptimizer/plugins/${name}_$version.jar
	case $name in
	org.eclipse.osgi | org.eclipse.equinox.launcher) ;;
	org.apache.felix.scr) bundles+=,$name@2:start ;;
	org.eclipse.core.runtime) bundles+=,$name@start ;;
	org.eclipse.equinox.app) bundles+=,$name@5:start ;;
	*) bundles+=,$name ;;
	esac
done
cat > dboptimizer/configuration/config.ini <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.product=com.lanronia.dboptimizer.product
eclipse.application=com.lanronia.dboptimizer.application
INI
