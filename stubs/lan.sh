#!/usr/bin/env bash
# The test LAN for the device stand-ins (stubs/DeviceStandIn.java), in network namespaces; not a
# part of the program. It makes the PC side (namespace felpc, bridge br0 10.77.0.1/24, broadcast
# 10.77.0.255) and one namespace per device joined to that bridge, starts a Comm Unit, a Handset
# and an Incoming Indicator stand-in in them (and a second Comm Unit, cut off until a test plugs
# it in), runs the given command on the PC side with FELCOM_LAN=1, then removes it all and exits
# with the command's status. Nothing of the LAN reaches this machine's own interfaces. Needs root,
# and `mvn package` (or test-compile) first.
#   bash stubs/lan.sh <command ...>
set -u
top=$(cd "$(dirname "$0")/.." && pwd)
cp="$top/target/test-classes:$(cat "$top/target/stubs.classpath")" || exit 2
logs="$top/target/lan"
pc=felpc

down() {
	for ns in $pc feldev1 feldev2 feldev3 feldev4; do
		ip netns pids $ns 2>/dev/null | xargs -r kill 2>/dev/null
		ip netns del $ns 2>/dev/null
	done
	return 0
}

# device <n> <kind> <macaddr> <softver> <progver[0]> ... <progver[11]>
device() {
	local n=$1 ns=feldev$1 ip=10.77.0.$((10 + $1))
	shift
	ip netns add $ns
	ip -n $ns link set lo up
	ip link add eth0 netns $ns type veth peer name port$n netns $pc
	ip -n $pc link set port$n master br0 up
	ip -n $ns addr add $ip/24 brd 10.77.0.255 dev eth0
	ip -n $ns link set eth0 up
	mkdir -p "$logs/dev$n"
	ip netns exec $ns java -cp "$cp" DeviceStandIn "$logs/dev$n" "$1" "$2" $ip "${@:3}" > "$logs/dev$n.log" 2>&1 &
}

down
rm -rf "$logs"
mkdir -p "$logs"
trap down EXIT
ip netns add $pc
ip -n $pc link set lo up
ip -n $pc link add br0 type bridge
ip -n $pc addr add 10.77.0.1/24 brd 10.77.0.255 dev br0
ip -n $pc link set br0 up

#      kind                 macaddr            softver        progver[0..11]
device 1 HUBCPU             00:80:a1:00:00:01  1650200-01.00  1650200-01.00.00 1650201-01.00.00 1650202-01.00.00 1650203-01.00.00 1650205-01.00.00 1650210-01.00.00 1650211-01.00.00 1650212-01.00.00 1650213-01.00.00 1650214-01.00.00 1650215-01.00.00 1650205
device 2 HANDSET            00:80:a1:00:00:02  1650230-01.00  1650231-01.00.00 1650230-01.00.00 1650232-01.00.00 1650233-01.00.00
device 3 "INCOMING INDICATOR" 00:80:a1:00:00:03 1650220-01.04
# a Comm Unit that tells no FPGA program number, at the versions of stubs/app; cut off until a test
# plugs it in (ip link set port4 up)
device 4 HUBCPU             00:80:a1:00:00:04  1650200-01.00  1650200-01.00.00 1650201-01.01.00 1650202-01.01.00 1650203-01.00.00 1650205-01.01.00 1650210-01.00.00 1650211-01.01.00 1650212-01.00.00 1650213-01.00.00 1650214-01.00.00 1650215-01.01.00
ip -n $pc link set port4 down

# wait until every stand-in listens on its telnet port
for n in 1 2 3 4; do
	for i in $(seq 100); do
		[ -n "$(ip netns exec feldev$n ss -Hltn 'sport = :23')" ] && break
		sleep 0.2
	done
done

ip netns exec $pc env FELCOM_LAN=1 "$@"
