#!/usr/bin/env python3
"""Stand-in for redex.py, the driver that runs the instrumentor over an APK, which can't be had
here. It reads the config and runs the instrumentor binary it is given on the input APK."""
import argparse
import json
import subprocess
import sys

parser = argparse.ArgumentParser()
parser.add_argument('--redex-binary', required=True)
parser.add_argument('--config', required=True)
parser.add_argument('--specs', required=True)
parser.add_argument('--out', required=True)
parser.add_argument('input')
args = parser.parse_args()

with open(args.config) as config:
    passes = json.load(config)['passes']
print('redex.py: passes ' + ', '.join(passes))
sys.exit(subprocess.call([args.redex_binary, '--specs', args.specs, args.input, args.out]))
