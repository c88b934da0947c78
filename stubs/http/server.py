#!/usr/bin/env python3
# Stand-in HTTP(S) server for the hosts the app reaches over HTTP: Amazon S3 (bucket
# example-image-bucket, as the AWS Android SDK 2.4.4 calls it), Amazon Cognito Identity (and STS
# for the "basic" flow), the public image host https://images.example/, the Firebase Dynamic Links
# shortLinks API, and the Facebook Graph API calls of the Facebook Android SDK 4.23.0.
# Python 3 standard library only. Listens on 127.0.0.1 only.
"""
Routes (one process, plain HTTP on $HTTP_STUB_PORT, the same routes over TLS on
$HTTP_STUB_TLS_PORT when a certificate is given):

  S3 (path style)      PUT/GET/HEAD/DELETE /<bucket>/<key>      (Range on GET, aws-chunked bodies)
                       POST /<bucket>/<key>?uploads, PUT ?partNumber=&uploadId=, POST ?uploadId=,
                       DELETE ?uploadId=, GET ?uploadId= (multipart)
                       HEAD/GET /<bucket> (bucket region, ListObjects v1/v2), GET /<bucket>?location
  S3 (virtual host)    the same with Host: <bucket>.<anything>
  Cognito Identity     POST / with X-Amz-Target: AWSCognitoIdentityService.<Op>
                       (GetId, GetCredentialsForIdentity, GetOpenIdToken)
  STS                  POST / form Action=AssumeRoleWithWebIdentity
  images.example       GET/HEAD /files/<path>   (also /<path> when Host is images.*): an object of
                       the bucket example-image-bucket with key <path>, else stubs/http/files/<path>,
                       else <storage>/files/<path> (generated images); 404 if absent
  link shortener       POST /v1/shortLinks[?key=..]  {"longDynamicLink": url} -> {"shortLink": ...}
                       GET /s/<code> -> 302 to the long link
  Facebook Graph       GET|POST|DELETE /v<N.N>/<path> or /graph/[v<N.N>/]<path> (or any path when
                       Host is graph.*): me, me/albums, <album>/photos, <photo>, <id>/picture,
                       me/permissions, oauth/access_token, app settings; batch: POST / (or
                       /graph, /v<N.N>) with form field batch=[...] (multipart, urlencoded or gzip)
  admin                GET /_health; GET|POST /_admin/facebook-profile[?access_token=..]; GET /_admin/log;
                       POST /_admin/reset

Environment: HTTP_STUB_PORT (8099), HTTP_STUB_TLS_PORT (8443, 0 = off), HTTP_STUB_CERT,
HTTP_STUB_KEY (PEM files; TLS is off without them), HTTP_STUB_DIR (storage, default
<repo>/target/http-stub), HTTP_STUB_FB_PROFILE (profile JSON, default
stubs/http/facebook-profile.json), HTTP_STUB_PUBLIC_BASE (base URL put in generated links, default
http://127.0.0.1:<port>), HTTP_STUB_REGION (ap-northeast-2). Command-line options override them.
"""

import argparse
import base64
import binascii
import datetime
import email.utils
import gzip
import hashlib
import json
import mimetypes
import os
import random
import secrets
import ssl
import string
import struct
import sys
import threading
import time
import urllib.parse
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.etree import ElementTree
from xml.sax.saxutils import escape as xml_escape

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.dirname(os.path.dirname(HERE))
SEED_FILES = os.path.join(HERE, "files")
IMAGE_BUCKET = "example-image-bucket"

CONFIG = {}
LOCK = threading.RLock()
LOG = []  # recent requests, newest last


def log_request(role, method, path, status, extra=None):
    entry = {"time": time.time(), "role": role, "method": method, "path": path, "status": status}
    if extra:
        entry.update(extra)
    with LOCK:
        LOG.append(entry)
        del LOG[:-2000]


def http_date(ts):
    return email.utils.formatdate(ts, usegmt=True)


def iso8601(ts):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.000Z")


def public_base():
    return CONFIG["public_base"].rstrip("/")


# ---------------------------------------------------------------------------------------------
# Tiny PNG writer (images served for Facebook photos and the city list)

def make_png(width, height, rgb, stripe=None):
    rows = []
    for y in range(height):
        row = bytearray([0])
        for x in range(width):
            color = rgb
            if stripe is not None and ((x // 8) + (y // 8)) % 2 == 0:
                color = stripe
            row.extend(color)
        rows.append(bytes(row))
    raw = b"".join(rows)

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


GENERATED_IMAGES = {
    "fb/profile.png": (200, 200, (66, 103, 178), (255, 255, 255)),
    "fb/photo1.png": (200, 200, (200, 60, 60), (250, 220, 220)),
    "fb/photo2.png": (160, 240, (60, 160, 90), (220, 250, 230)),
    "early_bird/paris.png": (96, 64, (30, 60, 160), None),
    "early_bird/london.png": (96, 64, (160, 30, 40), None),
    "early_bird/new_york.png": (96, 64, (240, 180, 20), None),
    "early_bird/tokyo.png": (96, 64, (230, 230, 230), (200, 20, 40)),
    "early_bird/seoul.png": (96, 64, (20, 120, 200), None),
    "early_bird/sydney.png": (96, 64, (0, 150, 170), None),
    "early_bird/berlin.png": (96, 64, (40, 40, 40), (220, 180, 0)),
    "early_bird/sao_paulo.png": (96, 64, (0, 140, 60), (250, 210, 0)),
}


def write_generated_images():
    root = os.path.join(CONFIG["dir"], "files")
    for name, (w, h, rgb, stripe) in GENERATED_IMAGES.items():
        path = os.path.join(root, name)
        if not os.path.exists(path):
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path + ".tmp", "wb") as f:
                f.write(make_png(w, h, rgb, stripe))
            os.replace(path + ".tmp", path)


# ---------------------------------------------------------------------------------------------
# S3 object store: <dir>/s3/<bucket>/<sha256(key)>.data + .json (key, etag, type, metadata)

def bucket_dir(bucket):
    return os.path.join(CONFIG["dir"], "s3", bucket)


def object_paths(bucket, key):
    h = hashlib.sha256(key.encode("utf-8")).hexdigest()
    base = os.path.join(bucket_dir(bucket), h)
    return base + ".data", base + ".json"


def store_object(bucket, key, data, content_type, metadata, etag=None):
    data_path, meta_path = object_paths(bucket, key)
    os.makedirs(os.path.dirname(data_path), exist_ok=True)
    if etag is None:
        etag = hashlib.md5(data).hexdigest()
    meta = {"key": key, "etag": etag, "content_type": content_type or "binary/octet-stream",
            "metadata": metadata, "last_modified": time.time(), "size": len(data)}
    with LOCK:
        with open(data_path + ".tmp", "wb") as f:
            f.write(data)
        os.replace(data_path + ".tmp", data_path)
        with open(meta_path + ".tmp", "w") as f:
            json.dump(meta, f)
        os.replace(meta_path + ".tmp", meta_path)
    return meta


def load_object(bucket, key):
    data_path, meta_path = object_paths(bucket, key)
    with LOCK:
        try:
            with open(meta_path) as f:
                meta = json.load(f)
            with open(data_path, "rb") as f:
                data = f.read()
        except (OSError, ValueError):
            return None, None
    return meta, data


def delete_object(bucket, key):
    with LOCK:
        for p in object_paths(bucket, key):
            try:
                os.remove(p)
            except OSError:
                pass


def list_objects(bucket):
    out = []
    d = bucket_dir(bucket)
    with LOCK:
        try:
            names = os.listdir(d)
        except OSError:
            return out
        for n in names:
            if n.endswith(".json"):
                try:
                    with open(os.path.join(d, n)) as f:
                        out.append(json.load(f))
                except (OSError, ValueError):
                    pass
    out.sort(key=lambda m: m["key"])
    return out


MULTIPART = {}  # uploadId -> {"bucket", "key", "content_type", "metadata", "parts": {n: (etag, data)}}


def decode_aws_chunked(body):
    """Decodes an aws-chunked body: <hex>;chunk-signature=<sig>\\r\\n<data>\\r\\n ... 0;...\\r\\n"""
    out = bytearray()
    pos = 0
    while True:
        eol = body.index(b"\r\n", pos)
        header = body[pos:eol].decode("ascii")
        size = int(header.split(";", 1)[0].strip(), 16)
        pos = eol + 2
        if size == 0:
            break
        out += body[pos:pos + size]
        pos += size + 2
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Cognito Identity

IDENTITIES = {}       # logins key -> identity id
KNOWN_IDENTITIES = set()


def new_identity_id(pool_id):
    region = pool_id.split(":", 1)[0] if ":" in pool_id else CONFIG["region"]
    return "%s:%s" % (region, uuid.uuid4())


def random_token(n, alphabet=string.ascii_letters + string.digits):
    return "".join(secrets.choice(alphabet) for _ in range(n))


def new_credentials():
    return {
        "AccessKeyId": "ASIA" + random_token(16, string.ascii_uppercase + string.digits),
        "SecretKey": random_token(40, string.ascii_letters + string.digits + "/+"),
        "SessionToken": base64.b64encode(secrets.token_bytes(96)).decode("ascii"),
        "Expiration": int(time.time()) + 3600,
    }


# ---------------------------------------------------------------------------------------------
# Link shortener

SHORT_LINKS = {}  # code -> long link


def short_code(long_link):
    digest = hashlib.sha1(long_link.encode("utf-8")).digest()
    alphabet = string.ascii_letters + string.digits
    n = int.from_bytes(digest[:8], "big")
    code = ""
    while len(code) < 10:
        n, r = divmod(n, len(alphabet))
        code += alphabet[r]
    return code


# ---------------------------------------------------------------------------------------------
# Facebook Graph

PROFILE = {}
TOKEN_PROFILES = {}  # access token -> the profile posted for it (parallel runs keep apart)
GRAPH_STATE = {"permissions_deleted": 0}


def load_profile_file():
    with open(CONFIG["fb_profile"], encoding="utf-8") as f:
        return json.load(f)


def parse_fields(spec):
    """'a,b{c,d},e.limit(5){f}' -> {'a': None, 'b': {'c': None, 'd': None}, 'e': {'f': None}}"""
    result = {}
    i = 0
    n = len(spec)

    def parse_list(i, close):
        fields = {}
        while i < n:
            while i < n and spec[i] in " ,":
                i += 1
            if i < n and spec[i] == close:
                return fields, i + 1
            start = i
            while i < n and spec[i] not in ",{}(.":
                i += 1
            name = spec[start:i].strip()
            sub = None
            while i < n and spec[i] in ".(":
                if spec[i] == "(":
                    depth = 0
                    while i < n:
                        if spec[i] == "(":
                            depth += 1
                        elif spec[i] == ")":
                            depth -= 1
                            if depth == 0:
                                i += 1
                                break
                        i += 1
                else:  # .modifier
                    i += 1
                    while i < n and spec[i] not in ",{}(.":
                        i += 1
            if i < n and spec[i] == "{":
                sub, i = parse_list(i + 1, "}")
            if name:
                fields[name] = sub
        return fields, i

    result, _ = parse_list(i, None)
    return result


def absolute_url(url):
    if url.startswith("/"):
        return public_base() + url
    return url


def user_picture_data(profile):
    pic = profile.get("picture")
    if not isinstance(pic, dict):
        return None
    data = dict(pic.get("data", pic))
    if "url" in data:
        data["url"] = absolute_url(data["url"])
    data.setdefault("is_silhouette", False)
    return data


def photo_object(photo, album):
    url = absolute_url(photo["image"])
    w, h = photo.get("width", 200), photo.get("height", 200)
    obj = {"id": photo["id"], "created_time": photo.get("created_time", "2017-01-01T12:00:00+0000"),
           "images": [{"height": h, "width": w, "source": url}],
           "picture": url, "width": w, "height": h,
           "link": public_base() + "/graph/photo.php?fbid=" + photo["id"],
           "album": {"id": album["id"], "name": album.get("name", ""),
                     "created_time": album.get("created_time", "2017-01-01T12:00:00+0000")}}
    if "name" in photo:
        obj["name"] = photo["name"]
    return obj


def album_object(album):
    obj = {"id": album["id"], "name": album.get("name", ""), "type": album.get("type", "normal"),
           "count": len(album.get("photos", [])),
           "created_time": album.get("created_time", "2017-01-01T12:00:00+0000")}
    if album.get("photos"):
        obj["cover_photo"] = {"id": album["photos"][0]["id"],
                              "created_time": album["photos"][0].get("created_time", obj["created_time"])}
    return obj


def select(obj, fields, default):
    """Keeps the requested fields (or the default ones) of obj, always with id."""
    if fields is None:
        fields = {k: None for k in default}
    out = {}
    for name, sub in fields.items():
        if name not in obj:
            continue
        value = obj[name]
        if sub is not None:
            if isinstance(value, dict) and "data" in value and isinstance(value["data"], list):
                value = dict(value, data=[select(v, sub, []) for v in value["data"]])
            elif isinstance(value, dict) and isinstance(value.get("data"), dict):
                value = {"data": select(value["data"], sub, [])}
            elif isinstance(value, list):
                value = [select(v, sub, []) if isinstance(v, dict) else v for v in value]
            elif isinstance(value, dict):
                value = select(value, sub, [])
        out[name] = value
    if "id" in obj:
        out["id"] = obj["id"]
    return out


def paged(items, limit, after=None):
    start = 0
    if after:
        try:
            start = int(base64.b64decode(after).decode()) + 1
        except (ValueError, binascii.Error):
            start = 0
    page = items[start:start + limit]
    result = {"data": page}
    if page:
        result["paging"] = {"cursors": {
            "before": base64.b64encode(str(start).encode()).decode(),
            "after": base64.b64encode(str(start + len(page) - 1).encode()).decode()}}
    return result


def graph_error(message, code=100, kind="GraphMethodException", status=400, subcode=None):
    err = {"message": message, "type": kind, "code": code, "fbtrace_id": random_token(11)}
    if subcode is not None:
        err["error_subcode"] = subcode
    return status, {"error": err}, None


APP_SETTING_HINTS = ("supports_implicit_sdk_logging", "android_dialog_configs", "app_events_feature_bitmask",
                     "android_sdk_error_categories", "gdpv4_nux_content", "app_events_session_timeout")


def graph_call(method, path, params):
    """Answers one Graph call. Returns (status, json body or None, redirect location or None)."""
    with LOCK:
        profile = TOKEN_PROFILES.get(params.get("access_token"), PROFILE)
    parts = [p for p in path.strip("/").split("/") if p]
    if parts and parts[0].startswith("v") and parts[0][1:2].isdigit():
        parts = parts[1:]
    token = params.get("access_token")
    fields = parse_fields(params["fields"]) if params.get("fields") else None
    user_id = str(profile.get("id", ""))
    albums = profile.get("albums", [])
    if not parts:
        return graph_error("Unsupported get request.", 100)
    head = parts[0]
    if head == "oauth" and parts[1:] == ["access_token"]:
        return 200, {"access_token": token or random_token(40), "token_type": "bearer",
                     "expires_at": int(time.time()) + 60 * 24 * 3600}, None
    if head in ("me", user_id):
        if not token:
            return graph_error("An active access token must be used to query information about the "
                               "current user.", 2500, "OAuthException")
        edge = parts[1] if len(parts) > 1 else None
        if edge is None:
            if method == "DELETE":
                return graph_error("Unsupported delete request.", 100)
            obj = {k: v for k, v in profile.items() if k not in ("albums", "permissions", "picture")}
            obj["id"] = user_id
            pic = user_picture_data(profile)
            if pic is not None:
                obj["picture"] = {"data": pic}
            obj["albums"] = {"data": [album_object(a) for a in albums]}
            return 200, select(obj, fields, ["name"]), None
        if edge == "permissions":
            if method == "DELETE":
                with LOCK:
                    GRAPH_STATE["permissions_deleted"] += 1
                return 200, {"success": True}, None
            perms = profile.get("permissions", ["public_profile"])
            return 200, {"data": [{"permission": p, "status": "granted"} for p in perms]}, None
        if edge == "albums":
            items = [select(album_object(a), fields, ["created_time", "name"]) for a in albums]
            return 200, paged(items, int(params.get("limit", 25)), params.get("after")), None
        if edge == "picture":
            return picture_response(user_picture_data(profile), params)
        return graph_error("Tried accessing nonexisting field (%s) on node type (User)" % edge, 100,
                           "OAuthException")
    for album in albums:
        if head == str(album["id"]):
            edge = parts[1] if len(parts) > 1 else None
            if edge is None:
                return 200, select(album_object(album), fields, ["created_time", "name"]), None
            if edge == "photos":
                items = [select(photo_object(p, album), fields, ["created_time", "name"])
                         for p in album.get("photos", [])]
                return 200, paged(items, int(params.get("limit", 25)), params.get("after")), None
            if edge == "picture" and album.get("photos"):
                return picture_response({"url": absolute_url(album["photos"][0]["image"]),
                                         "is_silhouette": False}, params)
            return graph_error("Tried accessing nonexisting field (%s) on node type (Album)" % edge)
        for photo in album.get("photos", []):
            if head == str(photo["id"]):
                edge = parts[1] if len(parts) > 1 else None
                obj = photo_object(photo, album)
                if edge is None:
                    return 200, select(obj, fields, ["created_time", "name"]), None
                if edge == "picture":
                    return picture_response({"url": obj["picture"], "is_silhouette": False}, params)
                return graph_error("Tried accessing nonexisting field (%s) on node type (Photo)" % edge)
    # Calls the SDK makes for the app itself (settings fetch, app events).
    if len(parts) == 1 and method == "GET" and params.get("fields") and any(
            h in params["fields"] for h in APP_SETTING_HINTS):
        return 200, {"id": head}, None
    if len(parts) == 2 and method == "POST" and parts[1] in ("activities", "mobile_sdk_gk"):
        return 200, {"success": True}, None
    return graph_error("Unsupported %s request. Object with ID '%s' does not exist, cannot be loaded due "
                       "to missing permissions, or does not support this operation." % (method.lower(), head),
                       100, "GraphMethodException", 400, 33)


def picture_response(data, params):
    if data is None or "url" not in data:
        return graph_error("No picture", 100)
    if str(params.get("redirect", "true")).lower() in ("false", "0"):
        return 200, {"data": data}, None
    return 302, None, data["url"]


# ---------------------------------------------------------------------------------------------
# Request bodies

def parse_multipart(body, content_type):
    boundary = None
    for item in content_type.split(";")[1:]:
        k, _, v = item.strip().partition("=")
        if k.lower() == "boundary":
            boundary = v.strip('"')
    fields = {}
    if not boundary:
        return fields
    delim = b"--" + boundary.encode("latin-1")
    for part in body.split(delim)[1:]:
        if part.startswith(b"--"):
            break
        part = part[2:] if part.startswith(b"\r\n") else part
        head, _, content = part.partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        name = None
        for line in head.decode("utf-8", "replace").split("\r\n"):
            if line.lower().startswith("content-disposition"):
                for item in line.split(";")[1:]:
                    k, _, v = item.strip().partition("=")
                    if k == "name":
                        name = v.strip('"')
        if name is not None:
            fields[name] = content.decode("utf-8", "replace")
    return fields


def form_fields(body, headers):
    ctype = headers.get("Content-Type", "")
    if "gzip" in headers.get("Content-Encoding", "").lower():
        body = gzip.decompress(body)
    if ctype.lower().startswith("multipart/form-data"):
        return parse_multipart(body, ctype)
    return dict(urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))


# ---------------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "HttpStub/1.0"
    timeout = 120

    def setup(self):
        super().setup()
        self.tls_failed = False
        if isinstance(self.request, ssl.SSLSocket):
            try:
                self.request.do_handshake()
            except (ssl.SSLError, OSError) as ex:
                self.tls_failed = True
                sys.stderr.write("TLS handshake failed: %s\n" % ex)

    def handle(self):
        if not self.tls_failed:
            super().handle()

    def log_message(self, fmt, *args):
        sys.stderr.write("%s [%s] %s\n" % (self.address_string(), self.log_date_time_string(), fmt % args))

    # -- plumbing -------------------------------------------------------------------------------

    def read_body(self):
        self.body_read = True
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = bytearray()
            while True:
                line = self.rfile.readline(65537)
                size = int(line.split(b";", 1)[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline(65537) not in (b"\r\n", b"\n", b""):
                        pass
                    break
                out += self.rfile.read(size)
                self.rfile.readline(65537)
            return bytes(out)
        length = int(self.headers.get("Content-Length", "0") or "0")
        return self.rfile.read(length) if length > 0 else b""

    def send(self, status, body=b"", content_type=None, headers=None, head_only=False):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        if content_type:
            self.send_header("Content-Type", content_type)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if not (headers and "Content-Length" in headers):
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if not head_only and self.command != "HEAD" and body:
            self.wfile.write(body)

    def send_json(self, status, obj, content_type="application/json; charset=UTF-8", headers=None):
        self.send(status, json.dumps(obj), content_type, headers)

    def scheme(self):
        return "https" if isinstance(self.request, ssl.SSLSocket) else "http"

    def host(self):
        return self.headers.get("Host", "127.0.0.1").lower()

    def split(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        return url.path, query, url.query

    # -- dispatch -------------------------------------------------------------------------------

    def do_GET(self):
        self.dispatch()

    def do_HEAD(self):
        self.dispatch()

    def do_PUT(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def do_DELETE(self):
        self.dispatch()

    def dispatch(self):
        self.body_read = False
        try:
            self.route()
            if not self.body_read and (self.headers.get("Content-Length", "0") not in ("", "0")
                                       or "chunked" in self.headers.get("Transfer-Encoding", "").lower()):
                self.read_body()  # drain an unread body so the connection stays usable
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        except Exception as ex:  # a bug in the stand-in: answer 500 and keep serving
            import traceback
            traceback.print_exc()
            try:
                self.send_json(500, {"error": "stub failure: %r" % ex})
            except OSError:
                self.close_connection = True

    def route(self):
        path, query, raw_query = self.split()
        host = self.host().split(":", 1)[0]
        method = self.command
        target = self.headers.get("X-Amz-Target")

        if path == "/_health":
            return self.send(200, "ok\n", "text/plain; charset=utf-8")
        if path.startswith("/_admin/"):
            return self.admin(path, method)
        if target and method == "POST":
            return self.cognito(target)
        if host.startswith(IMAGE_BUCKET + "."):
            return self.s3(IMAGE_BUCKET, urllib.parse.unquote(path.lstrip("/")), query)
        if host.startswith("graph."):
            return self.graph(path)
        if host.startswith("images."):
            return self.files(urllib.parse.unquote(path.lstrip("/")))
        if path.startswith("/files/") or path == "/files":
            return self.files(urllib.parse.unquote(path[len("/files/"):]))
        if path.startswith("/s/"):
            return self.resolve_short(path[3:])
        if path.rstrip("/") in ("/v1/shortLinks", "/shortLinks"):
            return self.shorten(query)
        if path == "/graph" or path.startswith("/graph/"):
            return self.graph(path[len("/graph"):])
        first = path.lstrip("/").split("/", 1)[0]
        if first[:1] == "v" and first[1:2].isdigit():
            return self.graph(path)
        if path == "/" and method == "POST":
            body = self.read_body()
            fields = form_fields(body, self.headers)
            if fields.get("Action") == "AssumeRoleWithWebIdentity":
                return self.sts(fields)
            if "batch" in fields:
                return self.graph_batch(fields)
            return self.send(400, "unknown request\n", "text/plain; charset=utf-8")
        if first:
            key = path.lstrip("/")[len(first) + 1:]
            return self.s3(urllib.parse.unquote(first), urllib.parse.unquote(key), query)
        return self.send(200, "http stub\n", "text/plain; charset=utf-8")

    # -- admin ----------------------------------------------------------------------------------

    def admin(self, path, method):
        global PROFILE
        if path == "/_admin/facebook-profile":
            if method == "POST":
                body = self.read_body()
                try:
                    profile = json.loads(body.decode("utf-8"))
                except ValueError as ex:
                    return self.send_json(400, {"error": "bad JSON: %s" % ex})
                token = self.split()[1].get("access_token")
                with LOCK:
                    if token:
                        TOKEN_PROFILES[token] = profile
                    else:
                        PROFILE = profile
                log_request("admin", method, path, 200)
                return self.send_json(200, {"ok": True})
            with LOCK:
                return self.send_json(200, PROFILE)
        if path == "/_admin/log":
            with LOCK:
                return self.send_json(200, {"requests": list(LOG), "graph": dict(GRAPH_STATE)})
        if path == "/_admin/reset" and method == "POST":
            self.read_body()
            reset_state()
            return self.send_json(200, {"ok": True})
        return self.send_json(404, {"error": "no such admin path"})

    # -- S3 -------------------------------------------------------------------------------------

    def s3_error(self, status, code, message, resource="", extra=None):
        request_id = random_token(16, string.ascii_uppercase + string.digits)
        body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>%s</Code><Message>%s</Message>"
                "%s<Resource>%s</Resource><RequestId>%s</RequestId><HostId>%s</HostId></Error>"
                % (code, xml_escape(message), extra or "", xml_escape(resource), request_id,
                   base64.b64encode(secrets.token_bytes(32)).decode()))
        log_request("s3", self.command, self.path, status, {"error": code})
        if self.command == "HEAD":
            return self.send(status, b"", "application/xml", {"x-amz-request-id": request_id})
        return self.send(status, body, "application/xml", {"x-amz-request-id": request_id})

    def s3_headers(self):
        return {"x-amz-request-id": random_token(16, string.ascii_uppercase + string.digits),
                "x-amz-id-2": base64.b64encode(secrets.token_bytes(32)).decode()}

    def s3_body(self):
        body = self.read_body()
        sha = self.headers.get("x-amz-content-sha256", "")
        if sha.startswith("STREAMING-") or "aws-chunked" in self.headers.get("Content-Encoding", ""):
            body = decode_aws_chunked(body)
        return body

    def s3(self, bucket, key, query):
        method = self.command
        if not key:
            return self.s3_bucket(bucket, query)
        resource = "/%s/%s" % (bucket, key)
        if method == "POST" and "uploads" in query:
            self.read_body()
            upload_id = random_token(40)
            with LOCK:
                MULTIPART[upload_id] = {"bucket": bucket, "key": key,
                                        "content_type": self.headers.get("Content-Type"),
                                        "metadata": self.user_metadata(), "parts": {}}
            log_request("s3", method, resource, 200, {"op": "InitiateMultipartUpload"})
            return self.send(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                             "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                             "<Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>"
                             "</InitiateMultipartUploadResult>" % (xml_escape(bucket), xml_escape(key), upload_id),
                             "application/xml", self.s3_headers())
        if "uploadId" in query:
            return self.s3_multipart(bucket, key, query)
        if method == "PUT":
            data = self.s3_body()
            meta = store_object(bucket, key, data, self.headers.get("Content-Type"), self.user_metadata())
            log_request("s3", method, resource, 200, {"op": "PutObject", "size": len(data)})
            headers = self.s3_headers()
            headers["ETag"] = '"%s"' % meta["etag"]
            return self.send(200, b"", None, headers)
        if method in ("GET", "HEAD"):
            meta, data = load_object(bucket, key)
            if meta is None:
                return self.s3_error(404, "NoSuchKey", "The specified key does not exist.", resource,
                                     "<Key>%s</Key>" % xml_escape(key))
            return self.send_object(meta, data, "s3", resource)
        if method == "DELETE":
            self.read_body()
            delete_object(bucket, key)
            log_request("s3", method, resource, 204, {"op": "DeleteObject"})
            return self.send(204, b"", None, self.s3_headers())
        self.read_body()
        return self.s3_error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.",
                             resource)

    def user_metadata(self):
        return {k.lower(): v for k, v in self.headers.items() if k.lower().startswith("x-amz-meta-")}

    def send_object(self, meta, data, role, resource, extra_headers=None):
        headers = self.s3_headers() if role == "s3" else {}
        headers.update({"ETag": '"%s"' % meta["etag"], "Last-Modified": http_date(meta["last_modified"]),
                        "Accept-Ranges": "bytes"})
        headers.update(meta.get("metadata") or {})
        headers.update(extra_headers or {})
        ctype = meta["content_type"]
        rng = self.headers.get("Range")
        status = 200
        total = len(data)
        if rng and rng.startswith("bytes=") and "," not in rng:
            start_s, _, end_s = rng[6:].partition("-")
            try:
                if start_s == "":
                    start = max(0, total - int(end_s))
                    end = total - 1
                else:
                    start = int(start_s)
                    end = min(int(end_s), total - 1) if end_s else total - 1
            except ValueError:
                start, end = 0, total - 1
            if start >= total or start > end:
                if role == "s3":
                    return self.s3_error(416, "InvalidRange", "The requested range is not satisfiable",
                                         resource, "<RangeRequested>%s</RangeRequested>" % xml_escape(rng))
                return self.send(416, b"", None, {"Content-Range": "bytes */%d" % total})
            headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, total)
            data = data[start:end + 1]
            status = 206
        log_request(role, self.command, resource, status, {"size": len(data)})
        return self.send(status, data, ctype, headers)

    def s3_bucket(self, bucket, query):
        method = self.command
        self.read_body()
        headers = self.s3_headers()
        headers["x-amz-bucket-region"] = CONFIG["region"]
        if method == "HEAD":
            log_request("s3", method, "/" + bucket, 200, {"op": "HeadBucket"})
            return self.send(200, b"", None, headers)
        if method == "PUT":
            os.makedirs(bucket_dir(bucket), exist_ok=True)
            return self.send(200, b"", None, headers)
        if method != "GET":
            return self.s3_error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.",
                                 "/" + bucket)
        if "location" in query:
            return self.send(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LocationConstraint "
                             "xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">%s</LocationConstraint>"
                             % CONFIG["region"], "application/xml", headers)
        prefix = query.get("prefix", "")
        v2 = query.get("list-type") == "2"
        after = query.get("start-after", "") if v2 else query.get("marker", "")
        if v2 and query.get("continuation-token"):
            after = base64.b64decode(query["continuation-token"]).decode()
        max_keys = int(query.get("max-keys", "1000"))
        items = [m for m in list_objects(bucket) if m["key"].startswith(prefix) and m["key"] > after]
        truncated = len(items) > max_keys
        items = items[:max_keys]
        contents = "".join(
            "<Contents><Key>%s</Key><LastModified>%s</LastModified><ETag>&quot;%s&quot;</ETag><Size>%d</Size>"
            "<StorageClass>STANDARD</StorageClass></Contents>"
            % (xml_escape(m["key"]), iso8601(m["last_modified"]), m["etag"], m["size"]) for m in items)
        if v2:
            extra = "<KeyCount>%d</KeyCount>" % len(items)
            if truncated:
                extra += "<NextContinuationToken>%s</NextContinuationToken>" % base64.b64encode(
                    items[-1]["key"].encode()).decode()
        else:
            extra = "<Marker>%s</Marker>" % xml_escape(after)
            if truncated:
                extra += "<NextMarker>%s</NextMarker>" % xml_escape(items[-1]["key"])
        body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/"
                "2006-03-01/\"><Name>%s</Name><Prefix>%s</Prefix>%s<MaxKeys>%d</MaxKeys><IsTruncated>%s"
                "</IsTruncated>%s</ListBucketResult>"
                % (xml_escape(bucket), xml_escape(prefix), extra, max_keys, "true" if truncated else "false",
                   contents))
        log_request("s3", method, "/" + bucket, 200, {"op": "ListObjects"})
        return self.send(200, body, "application/xml", headers)

    def s3_multipart(self, bucket, key, query):
        method = self.command
        upload_id = query["uploadId"]
        resource = "/%s/%s" % (bucket, key)
        with LOCK:
            upload = MULTIPART.get(upload_id)
        if upload is None or upload["key"] != key or upload["bucket"] != bucket:
            self.read_body()
            return self.s3_error(404, "NoSuchUpload", "The specified upload does not exist. The upload ID may be "
                                 "invalid, or the upload may have been aborted or completed.", resource,
                                 "<UploadId>%s</UploadId>" % xml_escape(upload_id))
        if method == "PUT":
            number = int(query.get("partNumber", "0"))
            data = self.s3_body()
            etag = hashlib.md5(data).hexdigest()
            with LOCK:
                upload["parts"][number] = (etag, data)
            log_request("s3", method, resource, 200, {"op": "UploadPart", "part": number, "size": len(data)})
            headers = self.s3_headers()
            headers["ETag"] = '"%s"' % etag
            return self.send(200, b"", None, headers)
        if method == "POST":
            body = self.read_body()
            try:
                root = ElementTree.fromstring(body)
            except ElementTree.ParseError:
                return self.s3_error(400, "MalformedXML", "The XML you provided was not well-formed.", resource)
            wanted = []
            for part in root.iter():
                if part.tag.split("}")[-1] == "Part":
                    number = etag = None
                    for child in part:
                        tag = child.tag.split("}")[-1]
                        if tag == "PartNumber":
                            number = int(child.text)
                        elif tag == "ETag":
                            etag = (child.text or "").strip().strip('"')
                    wanted.append((number, etag))
            data = bytearray()
            digests = b""
            with LOCK:
                for number, etag in wanted:
                    have = upload["parts"].get(number)
                    if have is None or have[0] != etag:
                        return self.s3_error(400, "InvalidPart", "One or more of the specified parts could not "
                                             "be found.", resource)
                    data += have[1]
                    digests += binascii.unhexlify(have[0])
                MULTIPART.pop(upload_id, None)
            etag = "%s-%d" % (hashlib.md5(digests).hexdigest(), len(wanted))
            store_object(bucket, key, bytes(data), upload["content_type"], upload["metadata"], etag)
            log_request("s3", method, resource, 200, {"op": "CompleteMultipartUpload", "size": len(data)})
            location = "%s://%s%s" % (self.scheme(), self.headers.get("Host", "127.0.0.1"), resource)
            return self.send(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CompleteMultipartUploadResult "
                             "xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Location>%s</Location>"
                             "<Bucket>%s</Bucket><Key>%s</Key><ETag>&quot;%s&quot;</ETag>"
                             "</CompleteMultipartUploadResult>"
                             % (xml_escape(location), xml_escape(bucket), xml_escape(key), etag),
                             "application/xml", self.s3_headers())
        if method == "DELETE":
            self.read_body()
            with LOCK:
                MULTIPART.pop(upload_id, None)
            log_request("s3", method, resource, 204, {"op": "AbortMultipartUpload"})
            return self.send(204, b"", None, self.s3_headers())
        if method == "GET":
            with LOCK:
                parts = sorted(upload["parts"].items())
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListPartsResult xmlns=\"http://s3.amazonaws.com/"
                    "doc/2006-03-01/\"><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>"
                    "<IsTruncated>false</IsTruncated>%s</ListPartsResult>"
                    % (xml_escape(bucket), xml_escape(key), upload_id,
                       "".join("<Part><PartNumber>%d</PartNumber><ETag>&quot;%s&quot;</ETag><Size>%d</Size>"
                               "<LastModified>%s</LastModified></Part>" % (n, e, len(d), iso8601(time.time()))
                               for n, (e, d) in parts)))
            return self.send(200, body, "application/xml", self.s3_headers())
        self.read_body()
        return self.s3_error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.",
                             resource)

    # -- Cognito Identity / STS -----------------------------------------------------------------

    def cognito_error(self, kind, message, status=400):
        log_request("cognito", "POST", "/", status, {"error": kind})
        return self.send_json(status, {"__type": kind, "message": message}, "application/x-amz-json-1.1",
                              {"x-amzn-RequestId": str(uuid.uuid4())})

    def cognito(self, target):
        body = self.read_body()
        op = target.rsplit(".", 1)[-1]
        if not target.startswith("AWSCognitoIdentityService."):
            return self.cognito_error("UnknownOperationException", "Unknown operation %s" % target)
        try:
            req = json.loads(body.decode("utf-8") or "{}")
        except ValueError:
            return self.cognito_error("SerializationException", "Request body is not JSON")
        logins = req.get("Logins") or {}
        if op == "GetId":
            pool = req.get("IdentityPoolId")
            if not pool:
                return self.cognito_error("InvalidParameterException", "1 validation error detected: Value null at "
                                          "'identityPoolId' failed to satisfy constraint: Member must not be null")
            with LOCK:
                if logins:
                    login_key = json.dumps([pool, sorted(logins.items())])
                    identity = IDENTITIES.get(login_key)
                    if identity is None:
                        identity = IDENTITIES[login_key] = new_identity_id(pool)
                else:
                    identity = new_identity_id(pool)
                KNOWN_IDENTITIES.add(identity)
            result = {"IdentityId": identity}
        elif op == "GetCredentialsForIdentity":
            identity = req.get("IdentityId")
            if not identity or ":" not in identity:
                return self.cognito_error("InvalidParameterException", "Identity id is not valid")
            with LOCK:
                KNOWN_IDENTITIES.add(identity)  # identities cached by the app survive a restart
            result = {"IdentityId": identity, "Credentials": new_credentials()}
        elif op == "GetOpenIdToken":
            identity = req.get("IdentityId")
            if not identity or ":" not in identity:
                return self.cognito_error("InvalidParameterException", "Identity id is not valid")
            result = {"IdentityId": identity, "Token": base64.urlsafe_b64encode(
                json.dumps({"sub": identity, "iat": int(time.time())}).encode()).decode().rstrip("=") + "." +
                random_token(43)}
        else:
            return self.cognito_error("UnknownOperationException", "Unknown operation %s" % op)
        log_request("cognito", "POST", "/", 200, {"op": op})
        return self.send_json(200, result, "application/x-amz-json-1.1", {"x-amzn-RequestId": str(uuid.uuid4())})

    def sts(self, fields):
        creds = new_credentials()
        request_id = str(uuid.uuid4())
        role = fields.get("RoleArn", "arn:aws:iam::000000000000:role/Cognito_Unauth_Role")
        session = fields.get("RoleSessionName", "session")
        body = ("<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                "<AssumeRoleWithWebIdentityResult><SubjectFromWebIdentityToken>%s</SubjectFromWebIdentityToken>"
                "<Audience>%s</Audience><AssumedRoleUser><Arn>%s/%s</Arn><AssumedRoleId>AROA%s:%s</AssumedRoleId>"
                "</AssumedRoleUser><Credentials><SessionToken>%s</SessionToken><SecretAccessKey>%s</SecretAccessKey>"
                "<Expiration>%s</Expiration><AccessKeyId>%s</AccessKeyId></Credentials>"
                "<Provider>cognito-identity.amazonaws.com</Provider></AssumeRoleWithWebIdentityResult>"
                "<ResponseMetadata><RequestId>%s</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>"
                % (xml_escape(CONFIG["region"] + ":" + str(uuid.uuid4())), xml_escape(CONFIG["region"]),
                   xml_escape(role.replace(":role/", ":assumed-role/")), xml_escape(session),
                   random_token(16, string.ascii_uppercase), xml_escape(session), creds["SessionToken"],
                   xml_escape(creds["SecretKey"]), iso8601(creds["Expiration"]), creds["AccessKeyId"], request_id))
        log_request("sts", "POST", "/", 200, {"op": "AssumeRoleWithWebIdentity"})
        return self.send(200, body, "text/xml", {"x-amzn-RequestId": request_id})

    # -- images.example files -------------------------------------------------------------------

    def files(self, rel):
        if self.command not in ("GET", "HEAD"):
            self.read_body()
            return self.send(405, "method not allowed\n", "text/plain; charset=utf-8", {"Allow": "GET, HEAD"})
        resource = "/files/" + rel
        meta, data = load_object(IMAGE_BUCKET, rel) if rel else (None, None)
        if meta is not None:
            return self.send_object(meta, data, "files", resource)
        norm = os.path.normpath(rel)
        if rel and not norm.startswith("..") and not os.path.isabs(norm):
            for root in (SEED_FILES, os.path.join(CONFIG["dir"], "files")):
                path = os.path.join(root, norm)
                if os.path.isfile(path):
                    with open(path, "rb") as f:
                        data = f.read()
                    ctype = mimetypes.guess_type(path)[0] or "application/octet-stream"
                    if ctype.startswith("text/"):
                        ctype += "; charset=utf-8"
                    st = os.stat(path)
                    meta = {"etag": hashlib.md5(data).hexdigest(), "last_modified": st.st_mtime,
                            "content_type": ctype, "metadata": {}}
                    return self.send_object(meta, data, "files", resource)
        log_request("files", self.command, resource, 404)
        return self.send(404, "not found\n", "text/plain; charset=utf-8")

    # -- link shortener -------------------------------------------------------------------------

    def shorten(self, query):
        body = self.read_body()
        if self.command != "POST":
            return self.send_json(405, {"error": {"code": 405, "message": "Use POST", "status": "UNIMPLEMENTED"}})
        try:
            req = json.loads(body.decode("utf-8") or "{}")
        except ValueError:
            req = None
        long_link = req.get("longDynamicLink") if isinstance(req, dict) else None
        if not long_link and isinstance(req, dict) and isinstance(req.get("dynamicLinkInfo"), dict):
            info = req["dynamicLinkInfo"]
            prefix = info.get("domainUriPrefix") or ("https://" + info.get("dynamicLinkDomain", ""))
            if info.get("link"):
                long_link = prefix.rstrip("/") + "/?link=" + urllib.parse.quote(info["link"], safe="")
        if not long_link:
            log_request("shortener", "POST", self.path, 400)
            return self.send_json(400, {"error": {"code": 400, "message": "Long link is not parsable",
                                                  "status": "INVALID_ARGUMENT"}})
        code = short_code(long_link)
        with LOCK:
            SHORT_LINKS[code] = long_link
            save_short_links()
        base = "%s://%s" % (self.scheme(), self.headers.get("Host", "127.0.0.1"))
        short = base + "/s/" + code
        log_request("shortener", "POST", self.path, 200, {"code": code})
        return self.send_json(200, {"shortLink": short, "previewLink": short + "?d=1"})

    def resolve_short(self, code):
        self.read_body()
        with LOCK:
            long_link = SHORT_LINKS.get(code)
        if long_link is None:
            log_request("shortener", self.command, "/s/" + code, 404)
            return self.send(404, "no such short link\n", "text/plain; charset=utf-8")
        log_request("shortener", self.command, "/s/" + code, 302)
        return self.send(302, "", "text/plain; charset=utf-8", {"Location": long_link})

    # -- Facebook Graph -------------------------------------------------------------------------

    def graph(self, path):
        path_only = path or "/"
        _, query, _ = self.split()
        params = dict(query)
        if self.command in ("POST", "DELETE"):
            body = self.read_body()
            if body:
                params.update(form_fields(body, self.headers))
        parts = [p for p in path_only.split("/") if p]
        if parts and parts[0][:1] == "v" and parts[0][1:2].isdigit():
            parts = parts[1:]
        if self.command == "POST" and "batch" in params and not parts:
            return self.graph_batch(params)
        status, obj, location = graph_call(self.command, path_only, params)
        log_request("graph", self.command, path_only, status, {"fields": params.get("fields")})
        if location:
            return self.send(302, "", "text/plain; charset=utf-8", {"Location": location})
        headers = {}
        if status >= 400:
            headers["WWW-Authenticate"] = 'OAuth "Facebook Platform" "invalid_request" "%s"' % obj["error"]["message"]
        return self.send_json(status, obj, "application/json; charset=UTF-8", headers)

    def graph_batch(self, fields):
        try:
            batch = json.loads(fields["batch"])
        except ValueError:
            return self.send_json(400, graph_error("The parameter batch must be a JSON array.")[1])
        results = []
        for entry in batch:
            method = (entry.get("method") or "GET").upper()
            rel = urllib.parse.urlsplit(entry.get("relative_url", ""))
            params = dict(urllib.parse.parse_qsl(rel.query, keep_blank_values=True))
            if entry.get("body"):
                params.update(dict(urllib.parse.parse_qsl(entry["body"], keep_blank_values=True)))
            if "access_token" not in params and fields.get("access_token"):
                params["access_token"] = fields["access_token"]
            status, obj, location = graph_call(method, "/" + rel.path.lstrip("/"), params)
            log_request("graph", method, "/" + rel.path.lstrip("/"), status,
                        {"fields": params.get("fields"), "batch": True})
            headers = [{"name": "Content-Type", "value": "text/javascript; charset=UTF-8"}]
            if location:
                headers.append({"name": "Location", "value": location})
            results.append({"code": status, "headers": headers,
                            "body": json.dumps(obj) if obj is not None else None})
        return self.send_json(200, results)


# ---------------------------------------------------------------------------------------------

def short_links_path():
    return os.path.join(CONFIG["dir"], "shortlinks.json")


def save_short_links():
    with open(short_links_path() + ".tmp", "w") as f:
        json.dump(SHORT_LINKS, f)
    os.replace(short_links_path() + ".tmp", short_links_path())


def reset_state():
    global PROFILE
    import shutil
    with LOCK:
        shutil.rmtree(os.path.join(CONFIG["dir"], "s3"), ignore_errors=True)
        MULTIPART.clear()
        IDENTITIES.clear()
        KNOWN_IDENTITIES.clear()
        SHORT_LINKS.clear()
        save_short_links()
        LOG.clear()
        GRAPH_STATE["permissions_deleted"] = 0
        PROFILE = load_profile_file()
        TOKEN_PROFILES.clear()


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True
    request_queue_size = 64


def main():
    env = os.environ.get
    ap = argparse.ArgumentParser(description="HTTP stand-in for S3, Cognito, images.example, the link "
                                             "shortener and the Facebook Graph API")
    ap.add_argument("--port", type=int, default=int(env("HTTP_STUB_PORT", "8099")))
    ap.add_argument("--tls-port", type=int, default=int(env("HTTP_STUB_TLS_PORT", "8443")))
    ap.add_argument("--cert", default=env("HTTP_STUB_CERT"))
    ap.add_argument("--key", default=env("HTTP_STUB_KEY"))
    ap.add_argument("--dir", default=env("HTTP_STUB_DIR", os.path.join(REPO, "target", "http-stub")))
    ap.add_argument("--facebook-profile", default=env("HTTP_STUB_FB_PROFILE",
                                                      os.path.join(HERE, "facebook-profile.json")))
    ap.add_argument("--public-base", default=env("HTTP_STUB_PUBLIC_BASE"))
    ap.add_argument("--region", default=env("HTTP_STUB_REGION", "ap-northeast-2"))
    args = ap.parse_args()

    global PROFILE
    CONFIG.update(dir=os.path.abspath(args.dir), fb_profile=args.facebook_profile, region=args.region,
                  public_base=args.public_base or "http://127.0.0.1:%d" % args.port)
    os.makedirs(CONFIG["dir"], exist_ok=True)
    write_generated_images()
    PROFILE = load_profile_file()
    try:
        with open(short_links_path()) as f:
            SHORT_LINKS.update(json.load(f))
    except (OSError, ValueError):
        pass

    servers = [Server(("127.0.0.1", args.port), Handler)]
    if args.tls_port and args.cert and args.key and os.path.exists(args.cert) and os.path.exists(args.key):
        tls = Server(("127.0.0.1", args.tls_port), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(args.cert, args.key)
        tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(tls)
        print("https on 127.0.0.1:%d" % args.tls_port, flush=True)
    elif args.tls_port:
        print("TLS off (no --cert/--key)", flush=True)
    print("http on 127.0.0.1:%d, storage %s" % (args.port, CONFIG["dir"]), flush=True)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
