#!/usr/bin/env python3
"""Stand-in for the forum web service that the app's ForumSessionStore calls; the real one can't be
had here. Python 3 standard library only.

    python3 stubs/forum_server.py <data file> <port>

Serves on 127.0.0.1: GET /config, POST /signin, POST /signup, GET /user, POST /signout,
GET /statistics and the avatar images under /avatar/. Every JSON answer is
{"success": bool, "message": str, "data": ...}; session calls send X-Session-Id and
X-Session-Token. Members, threads and the config come from the data file; members signed up and
sessions live in memory only.
"""
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ONLINE_SECONDS = 15 * 60
HERE = os.path.dirname(os.path.abspath(__file__))


class Forum:
    def __init__(self, data):
        self.config = data["config"]
        self.members = data["members"]
        self.threads = data["threads"]
        self.sessions = {}  # session id -> {"token", "userId", "seen"}
        self.guests = {}  # guest client -> last seen
        self.lock = threading.Lock()

    def member(self, session_id, token):
        """The member of a live session, marking the session used; None for a guest."""
        session = self.sessions.get(session_id)
        if session is None or not secrets.compare_digest(session["token"], token or ""):
            return None
        session["seen"] = time.time()
        return next(m for m in self.members if m["userId"] == session["userId"])

    def start_session(self, member):
        session_id = secrets.token_hex(16)
        token = secrets.token_hex(16)
        self.sessions[session_id] = {"token": token, "userId": member["userId"], "seen": time.time()}
        return {"sessionId": session_id, "sessionToken": token}

    def sign_in(self, name, password):
        for m in self.members:
            if m["userName"].lower() == name.lower() and m["password"] == password:
                return answer(True, "", self.start_session(m))
        return answer(False, "Wrong user name or password.")

    def sign_up(self, name, password):
        if self.config.get("signUpEnabled") != "1":
            return answer(False, "Sign-up is closed.")
        if not name.strip() or not password:
            return answer(False, "A user name and a password are needed.")
        if any(m["userName"].lower() == name.strip().lower() for m in self.members):
            return answer(False, "That user name is taken.")
        member = {"userId": max([m["userId"] for m in self.members] + [0]) + 1,
                  "userName": name.strip(), "password": password, "avatar": ""}
        self.members.append(member)
        return answer(True, "", self.start_session(member))

    def statistics(self, member):
        if member is None and self.config.get("restricted") == "1":
            return answer(False, "Statistics are open to members only.")
        since = time.time() - ONLINE_SECONDS
        posters = {p for t in self.threads for p in t["posts"]}
        online = {s["userId"] for s in self.sessions.values() if s["seen"] >= since}
        guests = sum(1 for seen in self.guests.values() if seen >= since)
        return answer(True, "", {
            "totalThreads": len(self.threads),
            "totalPosts": sum(len(t["posts"]) for t in self.threads),
            "totalMembers": len(self.members),
            "activeMembers": sum(1 for m in self.members if m["userId"] in posters),
            "totalOnline": len(online) + guests,
            "guestOnline": guests,
        })


def answer(success, message, data=None):
    return {"success": success, "message": message, "data": data}


class Handler(BaseHTTPRequestHandler):
    forum = None

    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        name = self.path[len("/avatar/"):]
        if self.path.startswith("/avatar/") and name in {m["avatar"] for m in self.forum.members if m["avatar"]}:
            with open(os.path.join(HERE, name), "rb") as f:
                return self.send(200, f.read(), "image/png")
        self.handle_call()

    def do_POST(self):
        self.handle_call()

    def handle_call(self):
        forum = self.forum
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        with forum.lock:
            member = forum.member(self.headers.get("X-Session-Id"), self.headers.get("X-Session-Token"))
            if member is None:
                forum.guests[self.client_address[0]] = time.time()
            call = (self.command, self.path)
            if call == ("GET", "/config"):
                result = answer(True, "", forum.config)
            elif call == ("POST", "/signin"):
                result = forum.sign_in(str(body.get("userName", "")), str(body.get("password", "")))
            elif call == ("POST", "/signup"):
                result = forum.sign_up(str(body.get("userName", "")), str(body.get("password", "")))
            elif call == ("GET", "/user"):
                if member is None:
                    result = answer(False, "Not signed in.")
                else:
                    avatar = member.get("avatar")
                    url = "http://%s/avatar/%s" % (self.headers.get("Host"), avatar) if avatar else ""
                    result = answer(True, "", {"userId": member["userId"], "userName": member["userName"],
                                               "avatarUrl": url})
            elif call == ("POST", "/signout"):
                ended = forum.sessions.pop(self.headers.get("X-Session-Id"), None) if member else None
                result = answer(ended is not None, "" if ended else "Not signed in.")
            elif call == ("GET", "/statistics"):
                result = forum.statistics(member)
            else:
                return self.send(404, json.dumps(answer(False, "No such call.")).encode())
        self.send(200, json.dumps(result).encode())


def main():
    with open(sys.argv[1]) as f:
        Handler.forum = Forum(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
    server.serve_forever()


if __name__ == "__main__":
    main()
