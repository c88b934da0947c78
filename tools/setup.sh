#!/bin/bash
# Installs what a new machine lacks: Debian's aapt and the framework resources it links against,
# and the XMPP stand-in server (prosody with prosody-modules); python3, openssl and keytool are there.
set -e
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v prosody >/dev/null || need+=(prosody)
[ -d /usr/lib/prosody/modules/mod_privacy_lists ] || need+=(prosody-modules)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq "${need[@]}" >/dev/null
  # the stand-in runs its own prosody (stubs/xmpp): a system one started by the package would hold its ports
  service prosody stop >/dev/null 2>&1 || true
fi
