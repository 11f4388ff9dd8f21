#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that every resource under src/main/res
keeps the number that R.java gives it. Run from the project's root after adding a resource."""
import os, re, glob

R = open("src/main/java/com/baidu/bdg/rehab/doctor/R.java", encoding="utf-8").read()
numbers = {}
for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", R, re.S):
    kind = block.group(1)
    for name, value in re.findall(r"int (\w+)=(0x[0-9a-f]+);", block.group(2)):
        numbers[(kind, name)] = value

have, ids = set(), set()
for path in glob.glob("src/main/res/*/*"):
    folder, file = path.split("/")[-2:]
    kind = folder.split("-")[0]
    text = open(path, "rb").read().decode("utf-8", "replace") if path.endswith(".xml") else ""
    ids.update(re.findall(r"@\+?id/(\w+)", text))
    if kind != "values":
        have.add((kind, file.split(".")[0]))
    elif file not in ("public.xml", "ids.xml"):
        for tag, name in re.findall(r"<(string-array|integer-array|array|string|color|dimen|style|attr|item type=\"id\"|bool|integer|plurals)\s[^>]*?name=\"([\w.]+)\"", text):
            kind = {"string-array": "array", "integer-array": "array", "item type=\"id\"": "id"}.get(tag, tag)
            have.add((kind, name.replace(".", "_")))
ids = sorted(i for i in ids if ("id", i) in numbers and ("id", i) not in have)
with open("src/main/res/values/ids.xml", "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    f.writelines("    <item type=\"id\" name=\"%s\"/>\n" % i for i in ids)
    f.write("</resources>\n")
have.update(("id", i) for i in ids)
with open("src/main/res/values/public.xml", "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for kind, name in sorted(have):
        if (kind, name) in numbers:
            f.write("    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n" % (kind, name, numbers[(kind, name)]))
    f.write("</resources>\n")
