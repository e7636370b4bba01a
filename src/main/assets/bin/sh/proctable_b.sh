#!/bin/sh
# Prints the basic process table: one "c[/proc/<pid>]" + cmdline line per pid, newlines in the cmdline as spaces.
for p in /proc/[0-9]*; do
    [ -r "$p/cmdline" ] || continue
    printf 'c[%s]' "$p"; tr '\n' ' ' 2>/dev/null < "$p/cmdline"; echo
done
