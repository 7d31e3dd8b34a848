#!/usr/bin/env python3
"""Stand-in for the OpenAI API, so that the service runs where no model service can be reached.

Answers only the two calls that Spring AI's OpenAI client makes for this service, computing each
answer from the request:
- POST /v1/embeddings: lowercase word counts hashed into 1536 buckets, scaled to length 1, so
  texts that share words are close.
- POST /v1/chat/completions: the context sentences that share the most words with the question.
Usage: python3 stubs/openai_stub.py [PORT]  (default 8089)
"""
import json
import math
import re
import sys
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DIMENSIONS = 1536
MAX_SENTENCES = 3
NO_ANSWER = "The retrieved context holds no answer to this question."


def words(text):
    return re.findall(r"\w+", text.lower())


def embed(text):
    vector = [0.0] * DIMENSIONS
    for word in words(text):
        vector[zlib.crc32(word.encode()) % DIMENSIONS] += 1.0
    norm = math.sqrt(sum(v * v for v in vector))
    return [v / norm for v in vector] if norm else vector


def answer(user_text):
    # QuestionAnswerAdvisor puts the retrieved pages after the question, between lines of dashes,
    # and introduces them on the line just before the first one.
    parts = re.split(r"^-{5,}\s*$", user_text, flags=re.MULTILINE)
    if len(parts) < 3:
        return NO_ANSWER
    question = "\n".join(parts[0].strip().splitlines()[:-1])
    # Words of three letters or fewer ("the", "and", "of") say nothing of what is asked.
    asked = {w for w in words(question) if len(w) > 3}
    scored = []
    for position, sentence in enumerate(re.split(r"(?<=[.!?])\s+|\n\s*\n", parts[1])):
        shared = len(asked & set(words(sentence)))
        if shared:
            scored.append((-shared, position, " ".join(sentence.split())))
    if not scored:
        return NO_ANSWER
    return " ".join(sentence for _, _, sentence in sorted(scored)[:MAX_SENTENCES])


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.read_body() or b"{}")
        model = body.get("model", "stand-in")
        if self.path == "/v1/embeddings":
            inputs = body.get("input", [])
            tokens = sum(len(words(text)) for text in inputs)
            self.reply(200, {
                "object": "list",
                "data": [{"object": "embedding", "index": i, "embedding": embed(text)}
                         for i, text in enumerate(inputs)],
                "model": model,
                "usage": {"prompt_tokens": tokens, "total_tokens": tokens},
            })
        elif self.path == "/v1/chat/completions":
            users = [m.get("content") or "" for m in body.get("messages", []) if m.get("role") == "user"]
            user_text = users[-1] if users else ""
            content = answer(user_text)
            prompt_tokens = len(words(user_text))
            completion_tokens = len(words(content))
            self.reply(200, {
                "id": "chatcmpl-" + uuid.uuid4().hex,
                "object": "chat.completion",
                "created": int(time.time()),
                "model": model,
                "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                             "finish_reason": "stop"}],
                "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                          "total_tokens": prompt_tokens + completion_tokens},
            })
        else:
            self.reply(404, {"error": {"message": "Not found: " + self.path}})

    def read_body(self):
        # Java's HTTP client sends its bodies chunked, with no Content-Length.
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return data

    def do_GET(self):
        self.reply(404, {"error": {"message": "Not found: " + self.path}})

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
