#!/usr/bin/env python3
"""Replacement of the app's cloud server (the real one cannot be had here).

Answers the form POSTs that Cloud.java sends (act=..., device_id, token) with the JSON it reads:
{"ok":1,...} or {"ok":0,"msg":"..."}. State lives in memory for the run. Standard library only.

    python3 stubs/server.py --port 8765 [--icp ICP] [--police NO] [--hms-app-id ID]

Operator console on standard input (stands in for the back office and the mail server):
    reply <feedback id> <text>   answer a feedback message
E-mail codes from send_code are printed on standard output, as the mail they stand in for.
"""
import argparse
import json
import random
import string
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

MAX_DEVICES = 3
lock = threading.RLock()
seq = {}
users, codes, sessions, courses, lessons, notices, feedbacks = {}, {}, {}, {}, {}, {}, {}
settings = {}


def next_id(kind):
    seq[kind] = seq.get(kind, 0) + 1
    return seq[kind]


def now():
    return int(time.time())


class Fail(Exception):
    pass


def need(cond, msg):
    if not cond:
        raise Fail(msg)


def active(account):
    return [s for s in sessions.values() if s["account"] == account and not s["revoked"]]


def open_session(user, p):
    dev = p.get("device_id", "")
    mine = [s for s in active(user["account"]) if s["device_id"] == dev]
    need(mine or len(active(user["account"])) < MAX_DEVICES,
         "该账号已在 %d 台设备登录，请先在其他设备退出" % MAX_DEVICES)
    s = mine[0] if mine else {"id": next_id("session"), "account": user["account"], "device_id": dev,
                              "login_time": now(), "revoked": False, "push_token": ""}
    s.update(device_name=p.get("device_name", ""), last_active=now(),
             token="".join(random.choice(string.ascii_letters + string.digits) for _ in range(32)))
    sessions[s["id"]] = s
    return {"uid": user["uid"], "account": user["account"], "nickname": user["nickname"],
            "roles": user["roles"], "token": s["token"]}


def act_register(p):
    acc = p.get("account", "").strip()
    need(acc and p.get("pass_hash"), "请输入账号和密码")
    need(acc not in users, "该账号已被注册")
    email = p.get("email", "")
    # An account made offline is registered by the app's sync without an e-mail, so without a code.
    if email:
        need(codes.get(email) and codes[email] == p.get("code"), "验证码错误或已过期")
        del codes[email]
    users[acc] = {"uid": next_id("user"), "account": acc, "pass_hash": p["pass_hash"],
                  "nickname": p.get("nickname", ""), "roles": p.get("roles") or "student", "email": email}
    return open_session(users[acc], p)


def act_login(p):
    u = users.get(p.get("account", ""))
    need(u and u["pass_hash"] == p.get("pass_hash"), "账号或密码不正确")
    return open_session(u, p)


def act_check_account(p):
    return {"exists": 1 if p.get("account", "") in users else 0}


def act_send_code(p):
    email = p.get("email", "")
    need("@" in email, "请输入正确的邮箱地址")
    codes[email] = "%06d" % random.randint(0, 999999)
    print("[mail] code for %s: %s" % (email, codes[email]), flush=True)
    return {}


def act_feedback(p):
    need(p.get("content"), "请填写留言内容")
    f = {"id": next_id("feedback"), "account": p.get("account", ""), "contact": p.get("contact", ""),
         "content": p["content"], "reply": "", "reply_time": 0, "is_read": 0, "created": now()}
    feedbacks[f["id"]] = f
    print("[feedback %d] %s (%s): %s" % (f["id"], f["account"], f["contact"], f["content"]), flush=True)
    return {"id": f["id"]}


def act_my_devices(p, me):
    return {"max_devices": MAX_DEVICES, "list": [
        {"id": s["id"], "device_name": s["device_name"], "login_time": s["login_time"],
         "last_active": s["last_active"], "is_current": 1 if me is s else 0}
        for s in active(p.get("account", ""))]}


def act_kick_device(p, me):
    s = sessions.get(int(p.get("device_row") or 0))
    need(s and s["account"] == p.get("account") and not s["revoked"], "设备不存在")
    s["revoked"] = True
    return {"msg": "该设备已退出登录"}


def act_logout_self(p, me):
    if me:
        del sessions[me["id"]]
    return {}


def act_site_info(p):
    return {"icp_no": settings["icp"], "police_no": settings["police"], "hms_app_id": settings["hms_app_id"]}


def act_report_push_token(p, me):
    need(me, "请先登录")
    me["push_token"] = p.get("push_token", "")
    me["push_channel"] = p.get("channel", "")
    print("[push] %s %s %s" % (me["account"], me["push_channel"], me["push_token"]), flush=True)
    return {}


def lesson_json(l, member=None):
    o = {"id": l["id"], "seq": l["seq"], "date": l["date"], "remark": l["remark"], "t_start": l["t_start"],
         "t_end": l["t_end"], "status": l["status"], "t_status": l["t_status"]}
    if member is not None:
        o["confirmed"] = 1 if member in l["confirmed_by"] else 0
    return o


def course_lessons(c):
    return sorted((lessons[i] for i in c["lessons"]), key=lambda l: (l["seq"], l["date"]))


def course_json(c, member=None):
    return {"id": c["id"], "code": c["code"], "name": c["name"], "total": c["total"], "t_start": c["t_start"],
            "t_end": c["t_end"], "teacher_name": c["teacher_name"], "members": len(c["members"]),
            "done": sum(1 for l in course_lessons(c) if l["t_status"] == 1),
            "lessons": [lesson_json(l, member) for l in course_lessons(c)]}


def new_code():
    while True:
        code = "".join(random.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
        if all(c["code"] != code for c in courses.values()):
            return code


def new_course(owner, role, p):
    c = {"id": next_id("course"), "code": new_code(), "owner": owner, "role": role, "lessons": [],
         "members": {}, "teacher_name": users[owner]["nickname"] if owner in users else ""}
    courses[c["id"]] = c
    return c


def set_course(c, p):
    c.update(name=p.get("name", ""), total=int(p.get("total") or 0), t_start=p.get("t_start", ""),
             t_end=p.get("t_end", ""), student=p.get("student", ""))


def add_lesson(c, o):
    l = {"id": next_id("lesson"), "course": c["id"], "seq": int(o.get("seq", 0)), "confirmed_by": set(),
         "t_status": 0, "status": 0}
    lessons[l["id"]] = l
    c["lessons"].append(l["id"])
    return l


def fill_lesson(l, o):
    l.update(date=o.get("date", ""), remark=o.get("remark", ""), t_start=o.get("t_start", ""),
             t_end=o.get("t_end", ""), status=int(o.get("status", l["status"])))


def act_put_course(p):
    acc = p.get("account", "")
    c = courses.get(int(p.get("cloud_id") or 0))
    if not c or c["owner"] != acc:
        c = new_course(acc, p.get("role", ""), p)
    set_course(c, p)
    by_seq = {lessons[i]["seq"]: lessons[i] for i in c["lessons"]}
    ids = []
    for o in json.loads(p.get("lessons") or "[]"):
        l = by_seq.pop(int(o.get("seq", 0)), None) or add_lesson(c, o)
        fill_lesson(l, o)
        if c["role"] == "teacher" and l["status"] == 1:
            l["t_status"] = 1
        ids.append(l["id"])
    for l in by_seq.values():
        c["lessons"].remove(l["id"])
        del lessons[l["id"]]
    return {"course_id": c["id"], "lesson_ids": ids}


def act_create_course(p):
    acc = p.get("teacher_account", "")
    need(acc in users, "请先登录")
    c = new_course(acc, "teacher", p)
    set_course(c, p)
    c["teacher_name"] = p.get("teacher_name") or c["teacher_name"]
    for o in json.loads(p.get("lessons") or "[]"):
        fill_lesson(add_lesson(c, o), o)
    return {"course_id": c["id"], "code": c["code"]}


def owned(acc, role=None):
    return [c for c in courses.values() if c["owner"] == acc and (not role or c["role"] == role)]


def joined(acc):
    return [c for c in courses.values() if acc in c["members"]]


def act_my_all(p):
    acc = p.get("account", "")
    return {"own": [course_json(c) for c in owned(acc, p.get("role"))],
            "joined": [course_json(c, acc) for c in joined(acc)],
            "all_ids": [c["id"] for c in owned(acc) + joined(acc)]}


def act_my_courses(p):
    return {"list": [course_json(c) for c in owned(p.get("teacher_account", ""), "teacher")]}


def act_course_members(p):
    c = courses.get(int(p.get("course_id") or 0))
    need(c, "课程不存在")
    return {"list": [{"account": a, "name": m["name"], "joined": m["joined"]} for a, m in c["members"].items()]}


def act_join_course(p):
    acc = p.get("account", "")
    c = next((c for c in courses.values() if c["code"] == p.get("code", "").strip().upper()), None)
    need(c, "课码不存在，请核对后再输入")
    need(c["owner"] != acc, "不能加入自己建的课")
    c["members"].setdefault(acc, {"name": p.get("name", ""), "joined": now()})
    return {"course_id": c["id"], "name": c["name"]}


def act_my_joined(p):
    acc = p.get("account", "")
    return {"list": [course_json(c, acc) for c in joined(acc)]}


def notice(kind, frm, to, l, **extra):
    c = courses[l["course"]]
    n = {"id": next_id("notice"), "type": kind, "from_account": frm,
         "from_nick": users[frm]["nickname"] if frm in users else "", "to_account": to, "lesson_id": l["id"],
         "course_name": c["name"], "student": c.get("student", ""), "seq": l["seq"], "date": l["date"],
         "t_start": l["t_start"] or c["t_start"], "t_end": l["t_end"] or c["t_end"], "created": now(),
         "confirmed": 0, "confirmed_time": 0}
    n.update(extra)
    notices[n["id"]] = n
    return n


def lesson_of(p, owner_key=None):
    l = lessons.get(int(p.get("lesson_id") or 0))
    need(l, "课节不存在")
    if owner_key:
        need(courses[l["course"]]["owner"] == p.get(owner_key), "不是你的课")
    return l


def act_teacher_confirm(p):
    l = lesson_of(p, "teacher_account")
    l["t_status"] = l["status"] = 1
    for member in courses[l["course"]]["members"]:
        notice("t", p["teacher_account"], member, l)
    return {}


def act_report_student_lesson(p):
    acc = p.get("account", "")
    l = lesson_of(p)
    c = courses[l["course"]]
    need(acc in c["members"], "未加入该课程")
    notice("s", acc, c["owner"], l, student=c["members"][acc]["name"] or acc)
    return {}


def act_confirm_notice(p):
    acc = p.get("account", "")
    n = notices.get(int(p.get("notice_id") or 0))
    need(n and n["to_account"] == acc, "通知不存在")
    if not n["confirmed"]:
        n.update(confirmed=1, confirmed_time=now())
        l = lessons.get(n["lesson_id"])
        if l and n["type"] == "t":
            l["confirmed_by"].add(acc)
        elif l and n["type"] == "s":
            l["t_status"] = 1
            l["confirmed_by"].add(n["from_account"])
            notice("r", acc, n["from_account"], l, confirmed=1, confirmed_time=now())
    return {"lesson_id": n["lesson_id"]}


def replies(acc, unread_only):
    mine = [f for f in feedbacks.values() if f["account"] == acc and f["reply"] and not (unread_only and f["is_read"])]
    return [{"id": f["id"], "content": f["content"], "reply": f["reply"], "reply_time": f["reply_time"],
             "is_read": f["is_read"]} for f in sorted(mine, key=lambda f: -f["replied"])]


def act_my_notices(p):
    acc = p.get("account", "")
    return {"list": sorted((n for n in notices.values() if n["to_account"] == acc and not n["confirmed"]),
                           key=lambda n: -n["id"]),
            "replies": replies(acc, True)}


def act_my_notice_all(p):
    acc = p.get("account", "")
    return {"list": sorted((n for n in notices.values() if n["to_account"] == acc), key=lambda n: -n["id"]),
            "replies": replies(acc, False)}


def act_feedback_read(p):
    f = feedbacks.get(int(p.get("fid") or 0))
    need(f and f["account"] == p.get("account"), "留言不存在")
    f["is_read"] = 1
    return {}


ACTS = {name[4:]: fn for name, fn in globals().items() if name.startswith("act_")}
WITH_SESSION = {"my_devices", "kick_device", "logout_self", "report_push_token"}


def handle(p):
    act = p.get("act", "")
    with lock:
        me = None
        if p.get("token"):
            me = next((s for s in sessions.values() if s["token"] == p["token"]), None)
            if me and me["revoked"]:
                return {"ok": 0, "code": "kicked", "msg": "账号已在其他设备退出登录，请重新登录"}
            if me:
                me["last_active"] = now()
        fn = ACTS.get(act)
        if not fn:
            return {"ok": 0, "msg": "未知操作: " + act}
        try:
            r = fn(p, me) if act in WITH_SESSION else fn(p)
        except Fail as e:
            return {"ok": 0, "msg": str(e)}
        except (ValueError, KeyError) as e:
            return {"ok": 0, "msg": "参数错误: %s" % e}
        return dict(r, ok=1)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        p = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        out = json.dumps(handle(p), ensure_ascii=False, default=list).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        pass


def console():
    for line in sys.stdin:
        parts = line.strip().split(" ", 2)
        with lock:
            if parts[0] == "reply" and len(parts) == 3 and parts[1].isdigit() and int(parts[1]) in feedbacks:
                feedbacks[int(parts[1])].update(reply=parts[2], reply_time=now(), is_read=0, replied=next_id("reply"))
                print("[reply] feedback %s answered" % parts[1], flush=True)
            elif parts[0]:
                print("usage: reply <feedback id> <text>", flush=True)


def main():
    ap = argparse.ArgumentParser(description="Replacement of the app's cloud server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--icp", default="")
    ap.add_argument("--police", default="")
    ap.add_argument("--hms-app-id", default="")
    a = ap.parse_args()
    settings.update(icp=a.icp, police=a.police, hms_app_id=a.hms_app_id)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    threading.Thread(target=console, daemon=True).start()
    print("listening on http://127.0.0.1:%d/api.php" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
