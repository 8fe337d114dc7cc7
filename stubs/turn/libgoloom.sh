#!/bin/sh
# Stand-in for the whitelist helper (a TURN client that carries WireGuard to the -listen address),
# which cannot be had here. The app starts it as it starts the real one:
#   libgoloom.so -link-file FILE -listen 127.0.0.1:51820 -turn MODE
# and it speaks the helper's line protocol on stdout as its standard input tells it:
#   captcha URL  ->  CAPY_CAPTCHA URL
#   solved       ->  success_token captured
#   ready        ->  CAPY_READY
#   error TEXT   ->  CAPY_ERROR TEXT, then it exits with 1
#   exit N       ->  it exits with N
# It forwards no packets. Install it as libgoloom.so in the app's native library folder.
[ -r "$2" ] || { echo "CAPY_ERROR no link file"; exit 2; }
while read -r cmd arg; do
  case "$cmd" in
    captcha) echo "CAPY_CAPTCHA $arg" ;;
    solved) echo "success_token captured" ;;
    ready) echo "CAPY_READY" ;;
    error) echo "CAPY_ERROR $arg"; sleep 1; exit 1 ;;
    exit) exit "${arg:-0}" ;;
  esac
done
