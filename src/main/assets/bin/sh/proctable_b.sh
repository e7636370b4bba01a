#!/bin/sh
# Prints the basic process table: one "c[/proc/<pid>]" + cmdline line per pid.
for p in /proc/[0-9]*; do
    [ -r "$p/cmdline" ] || continue
    printf 'c[%s]' "$p"; cat "$p/cmdline" 2>/dev/null; echo
done
