#!/usr/bin/env python
# Stand-in for /usr/hdp/share/hst/parallel-sh.py, the cluster tooling's script that runs a command on many
# hosts over SSH at once. It connects to no host: it prints, one line per host, what it was asked to run there
# and how it would sign in, so that the support-tool server's job output records the request.
#
# As the support-tool server calls it:
#   python parallel-sh.py (-n | -i KEY_FILE) HOSTS_FILE              each line "host command..."
#   python parallel-sh.py (-n | -i KEY_FILE) 'command' HOSTS_FILE    each line "host"
# -n: passwordless SSH; -i: SSH with that private key.
import sys


def main(args):
    ssh = None
    rest = []
    i = 0
    while i < len(args):
        if args[i] == "-n":
            ssh = "passwordless ssh"
        elif args[i] == "-i" and i + 1 < len(args):
            i += 1
            ssh = "ssh -i " + args[i]
        else:
            rest.append(args[i])
        i += 1
    if ssh is None or len(rest) not in (1, 2):
        sys.stderr.write("usage: parallel-sh.py (-n | -i KEY_FILE) ['command'] HOSTS_FILE\n")
        return 2
    command = rest[0] if len(rest) == 2 else None
    try:
        with open(rest[-1]) as hosts:
            lines = [line.strip() for line in hosts if line.strip()]
    except IOError as e:
        sys.stderr.write("cannot read hosts file: %s\n" % e)
        return 1
    for line in lines:
        if command is None:
            host, _, host_command = line.partition(" ")
        else:
            host, host_command = line, command
        print("%s [%s]: %s" % (host, ssh, host_command.strip()))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
