# Usage: python3 tools/labels.py  -- turns each src/main/resources/labels_*.txt (one label a line, \n = newline) into the labels_*.dat beside it
import glob, os, struct
for txt in glob.glob(os.path.dirname(os.path.abspath(__file__)) + '/../src/main/resources/labels_*.txt'):
    lines = open(txt, encoding='utf-8').read().replace('\r', '').split('\n')
    if lines[-1] == '': lines.pop()  # the final newline ends the last label
    out = struct.pack('>i', len(lines))
    for s in lines:
        b = s.replace('\\n', '\n').encode('utf-8').replace(b'\0', b'\xc0\x80')  # writeUTF form (BMP text)
        out += struct.pack('>H', len(b)) + b
    open(txt[:-4] + '.dat', 'wb').write(out)
