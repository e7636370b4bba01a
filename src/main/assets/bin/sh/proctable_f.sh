#!/bin/sh
# Prints the process table, lines grouped by pid: "c[/proc/<pid>]" + cmdline (newlines as spaces), "s[...]" + stat,
# "m[...]" + statm. Spaces inside the stat comm field become '_'.
for p in /proc/[0-9]*; do
    read -r s < "$p/stat" || continue
    read -r m < "$p/statm" || continue
    c="${s#*(}"
    c="${c%)*}"
    case "$c" in
        *" "*) s="${s%% (*} ($(printf '%s' "$c" | tr ' ' '_'))${s##*)}" ;;
    esac
    printf 'c[%s]' "$p"; tr '\n' ' ' 2>/dev/null < "$p/cmdline"; echo
    echo "s[$p]$s"
    echo "m[$p]$m"
done
