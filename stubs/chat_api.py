#!/usr/bin/env python3
"""Stand-in for the chat-completions API (https://api.deepseek.com) that ddnlu's DeepSeekClient calls.

The real service can't be reached here. This one serves POST /chat/completions on 127.0.0.1 and works its
answer out of the request: it reads the menu entries of the device pack from the system message (the
"M id", "v id", "m id", "e id" lines that PromptPackBuilder writes), finds an intent in the user's question
(read, write with a number or an enum text, run a method, open a menu), picks the entry whose label best
matches the question's words, and answers in the JSON that NluInterpreter parses; "unsupported" with no
card when nothing matches. Usage is counted from the texts, with the system prompt a cache hit once seen.

    python3 stubs/chat_api.py [PORT [PEM]]     (default 8765; 0 picks a free port; prints the URL it listens on)

With PEM (a file holding the private key and the certificate) it serves HTTPS, so that a run of the app, whose
base URL is the real https://api.deepseek.com, reaches it on port 443 when a hosts file points that name here.
"""
import json
import re
import ssl
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOKEN = re.compile(r"[\u3400-\u9fff]|[A-Za-z0-9_]+")
NUMBER = re.compile(r"-?\d+(?:\.\d+)?")
VALUE_AFTER = re.compile(r"(?:设为|设成|改为|改成|调到|调为|写成|写为|=|\bto\b)\s*(.+)$", re.I)
MENU_LINE = re.compile(r"^M (\d+) (.+?)(?: @ .*)?$")
VAR_LINE = re.compile(r"^  v (\d+) (.*?) \[([WR])\](?: \[([^\]]*)\])?(?: \{(.*)\})?$")
OBJ_LINE = re.compile(r"^  ([me]) (\d+) (.*?)(?: : .*| \{.*\})?$")
INTENT_WORDS = [  # first hit wins
    ("navigate", ["打开", "进入", "转到", "open", "go to"]),
    ("write", ["设为", "设成", "设置", "改为", "改成", "修改", "写入", "调到", "调为", "set", "change", "write"]),
    ("method", ["执行", "运行", "启动", "开始", "run", "start", "perform", "execute"]),
    ("read", ["读", "查看", "看", "多少", "是什么", "当前", "显示", "read", "show", "what", "get"]),
]
seen_prompts = set()


def tokens(text):
    return [t.lower() for t in TOKEN.findall(text)]


def parse_pack(system):
    entries, enums = [], {}
    for line in system.splitlines():
        m = MENU_LINE.match(line)
        if m:
            entries.append({"kind": "M", "id": int(m[1]), "label": m[2]})
            continue
        m = VAR_LINE.match(line)
        if m:
            vid = int(m[1])
            if m[5] and m[5] != "枚举同上":
                enums[vid] = [(int(v), t) for v, _, t in (p.partition("=") for p in m[5].split(",")) if v.lstrip("-").isdigit()]
            entries.append({"kind": "v", "id": vid, "label": m[2], "writable": m[3] == "W", "unit": m[4] or ""})
            continue
        m = OBJ_LINE.match(line)
        if m:
            entries.append({"kind": m[1], "id": int(m[2]), "label": m[3]})
    for e in entries:
        e["enums"] = enums.get(e["id"], []) if e["kind"] == "v" else []
    return entries


def best(entries, words):
    """The entry most of whose label words are among the question's words (at least half of them)."""
    scored = []
    for e in entries:
        label = set(tokens(e["label"]))
        hit = len(label & words)
        if hit and hit * 2 >= len(label):
            scored.append((hit / len(label), hit, e))
    return max(scored, key=lambda s: s[:2])[2] if scored else None


def value_of(question, target):
    """What to write to target: one of its enum texts (or values), else what follows "设为" / "to" and the like,
    else the question's last number; None when the question gives no value."""
    enum = next((v for v in target["enums"] if v[1] and v[1].lower() in question.lower()), None)
    if enum:
        return {"text": enum[1], "number": enum[0]}
    after = VALUE_AFTER.search(question)
    text = after[1].strip(" 。.!！") if after else ""
    n = NUMBER.match(text) if text else ([None] + list(NUMBER.finditer(question)))[-1]
    if n and not re.match(r"[A-Za-z0-9_]", text[n.end():]):
        return {"text": n[0], "number": float(n[0]), "unit": target["unit"]}
    return {"text": text} if text and not target["enums"] else None


def answer(system, question):
    entries = parse_pack(system)
    words = set(tokens(question))
    intent = next((i for i, ws in INTENT_WORDS if any(w in question.lower() for w in ws)), None)
    if intent in ("write", None):
        target = best([e for e in entries if e["kind"] == "v" and e["writable"]], words)
        value = target and value_of(question, target)
        if value:
            return {"intent": "write", "message": "把%s设为%s" % (target["label"], value["text"]), "confidence": 0.8,
                    "cards": [{"kind": "write", "variableId": target["id"], "value": value}]}
        if target and intent == "write":
            return {"intent": "clarify", "message": "", "cards": [],
                    "clarify": {"question": "要把“%s”设为多少？" % target["label"],
                                "options": [{"kind": "write", "id": target["id"]}]}}
    kinds = {"write": "", "method": "me", "navigate": "Me", "read": "v"}.get(intent, "vmeM")
    target = best([e for e in entries if e["kind"] in kinds], words)
    if target is None:
        return {"intent": "unsupported", "message": "设备菜单里没有和问题匹配的项", "cards": []}
    kind, key = {"v": ("read", "variableId"), "m": ("method", "methodId"),
                 "e": ("edit", "editId"), "M": ("navigate", "menuId")}[target["kind"]]
    return {"intent": kind, "message": target["label"], "confidence": 0.8, "cards": [{"kind": kind, key: target["id"]}]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/chat/completions":
            return self.reply(404, {"error": {"message": "no such path: " + self.path}})
        if not self.headers.get("Authorization", "").startswith("Bearer ") or self.headers["Authorization"] == "Bearer ":
            return self.reply(401, {"error": {"message": "missing API key"}})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            messages = body["messages"]
            system = next(m["content"] for m in messages if m["role"] == "system")
            user = [m["content"] for m in messages if m["role"] == "user"][-1]
        except (ValueError, KeyError, IndexError, StopIteration, TypeError) as e:
            return self.reply(400, {"error": {"message": "bad request: %r" % e}})
        content = json.dumps(answer(system, user), ensure_ascii=False)
        prompt, completion = len(tokens(system)) + len(tokens(user)), len(tokens(content))
        hit = len(tokens(system)) if system in seen_prompts else 0
        seen_prompts.add(system)
        self.reply(200, {
            "id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "created": int(time.time()),
            "model": body.get("model", ""),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": prompt, "completion_tokens": completion, "total_tokens": prompt + completion,
                      "prompt_cache_hit_tokens": hit, "prompt_cache_miss_tokens": prompt - hit},
        })

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    if len(sys.argv) > 2:
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(sys.argv[2])
        server.socket = tls.wrap_socket(server.socket, server_side=True)
    print("chat API stand-in on http%s://127.0.0.1:%d" % ("s" if len(sys.argv) > 2 else "", server.server_port), flush=True)
    server.serve_forever()
