#!/usr/bin/env bash
# Sets up the stand-ins of this folder on a Debian machine (run as root, from anywhere):
#  - the FNMT PKCS#11 module: fnmt-p11.c, built and installed where PKCS11Helper.initHelper looks
#    (/usr/lib/libpkcs11-fnmtdnie.so, and FNMT_P11_x64.dll in the repository root for SC_Report),
#    handing on to a SoftHSM2 token with the user PIN below;
#  - the card and its reader: pcscd with vsmartcard's virtual reader, and CeresCard.java playing the card of
#    card.txt (same user PIN) in the background.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
PIN=1234
export DEBIAN_FRONTEND=noninteractive
apt-get install -y -qq softhsm2 libp11-kit-dev gcc lsb-release pcscd vsmartcard-vpcd libpcsclite1 >/dev/null

gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -o /usr/lib/libpkcs11-fnmtdnie.so "$here/fnmt-p11.c" -ldl
cp /usr/lib/libpkcs11-fnmtdnie.so "$root/FNMT_P11_x64.dll"

# One empty token
rm -rf /var/lib/softhsm/tokens/*
softhsm2-util --init-token --free --label "FNMT" --so-pin 12345678 --pin "$PIN" >/dev/null

# PCSCHelper points Java at the x86_64 path unless /usr/lib/libpcsclite.so.1 is a file
[ -e /usr/lib/libpcsclite.so.1 ] || ln -s "$(ls /usr/lib/*/libpcsclite.so.1 | head -n 1)" /usr/lib/libpcsclite.so.1

pgrep -x pcscd >/dev/null || pcscd
pkill -f CeresCard.java || true
nohup java "$here/CeresCard.java" "$here/card.txt" >/dev/null 2>&1 &
