/* The console's client script: the names that the server's replies and generated HTML call. */
function JSer(sel) {
    var w = Array.prototype.slice.call(typeof sel === 'string' ? document.querySelectorAll(sel) : [sel]);
    w.select = function () {
        if (w[0]) { w[0].focus(); if (w[0].select) w[0].select(); }
        return w;
    };
    w.val = function (v) {
        if (v === undefined) return w[0] ? w[0].value : '';
        w.forEach(function (e) { e.value = v; });
        return w;
    };
    return w;
}

/* JSer.url(u): u resolved against the page (the page itself without u); set(k, v) replaces a parameter; go() opens it. */
JSer.url = function (u) {
    var a = new URL(u === undefined ? location.href : u, location.href), o = {
        set: function (k, v) { a.searchParams.set(k, v); return o; },
        go: function () { location.href = a.toString(); },
        toString: function () { return a.toString(); }
    };
    if (u === undefined) a.searchParams.delete('JD_Status');
    return o;
};

/* Posts data (an object or a form) and hands the reply text to done; a timeout reply goes to the login page. */
JSer.post = function (url, data, done) {
    var x = new XMLHttpRequest(), body = new URLSearchParams(data instanceof HTMLFormElement ? new FormData(data) : data);
    x.open('POST', url);
    x.onload = function () {
        var m = /top\.location\.href='([^']*s=timeout)'/.exec(x.responseText);
        if (m) top.location.href = m[1]; else done(x.responseText);
    };
    x.send(body);
};

var JD_MSG = {
    yzmWrong: '验证码错误', accountWrong: '账号或密码错误', accountDisabled: '账号已停用',
    timeout: '登录超时，请重新登录', successUpdate: '保存成功', successDelete: '删除成功'
};

function showErr(code) {
    var e = document.getElementById('err');
    if (e) e.textContent = JD_MSG[code] || code;
}

function changeYzm() {
    JSer('#yzmImg')[0].src = '~.jd?~=yzm@Public&_=' + Math.random();
}

function doSort(tid) {
    JSer.url().set('sortTid', tid).go();
}

/* Posts the fields to a ~.jd method in a hidden form (the reply replaces the page). */
function JD_submit(method, fields) {
    var f = document.createElement('form');
    f.method = 'post';
    f.action = '~.jd?~=' + method;
    for (var k in fields) {
        var i = document.createElement('input');
        i.type = 'hidden'; i.name = k; i.value = fields[k];
        f.appendChild(i);
    }
    document.body.appendChild(f);
    f.submit();
}

/*
 * A delete anchor [dataid]: the page's body carries data-isjdiytable, data-isc and data-ldallowed. A record that
 * has children [datason] is not deleted where there is an abort message (the anchor's dataabort or the body's
 * data-abort): the message is shown and nothing is sent.
 */
function JD_delete(a) {
    var abort = a.getAttribute('dataabort') || document.body.dataset.abort;
    if (abort && a.hasAttribute('datason')) return alert(abort);
    if (!confirm(a.getAttribute('dataconfirm') ? '确定删除？（' + a.getAttribute('dataconfirm') + '）' : '确定删除？')) return;
    var d = document.body.dataset;
    JD_submit('doDelete@Update', {
        __JDiy_Table__: a.getAttribute('datatable'), ids: "'" + a.getAttribute('dataid') + "'",
        isJDiyTable: d.isjdiytable || '0', isc: d.isc || '0', ldAllowed: a.hasAttribute('dataabort') ? '0' : d.ldallowed || '0'
    });
}

/* A list row's double click: open the url, or open it in a popup window of w by h. */
function listGo(url, pk) {
    location.href = url;
}

function listOp(url, pk, w, h) {
    window.open(url, 'JD_pop', 'width=' + w + ',height=' + h);
}

/* Shows an entity file where its script stands: an image (0 = natural size) or a link. */
function JDiyShowFile(f) {
    var s = document.currentScript, img = /\.(gif|png|jpe?g|bmp)$/i.test(f.src), e = document.createElement(img ? 'img' : 'a');
    if (img) {
        e.src = f.src;
        if (f.width) e.width = f.width;
        if (f.height) e.height = f.height;
    } else {
        e.href = f.src;
        e.textContent = f.src.substring(f.src.lastIndexOf('/') + 1);
    }
    s.parentNode.insertBefore(e, s);
}

/* The quoted ids of the picked rows: 'a','b'. */
function JD_ids(all) {
    return JSer('input[name=JD_id]' + (all ? '' : ':checked')).map(function (c) { return "'" + c.value + "'"; }).join(',');
}

/* The list and image pages' operations; the body carries the table and the delete settings. */
function JD_listDelete() {
    var d = document.body.dataset, ids = JD_ids();
    if (ids === '') return alert('请先选择要删除的记录');
    if (!confirm('确定删除选中的记录？')) return;
    JD_submit('doDelete@Update', {
        __JDiy_Table__: d.table, ids: ids, isJDiyTable: d.isjdiytable, ldAllowed: d.ldallowed, DATA_PK: d.pk, isc: d.isc
    });
}

function JD_listSort() {
    var f = {__JDiy_Table__: document.body.dataset.table, ids: JD_ids(true)};
    JSer('input[name^=sort_]').forEach(function (i) { f[i.name] = i.value; });
    JD_submit('doSort@Update', f);
}

function JD_batChange(field, value) {
    var d = document.body.dataset, ids = JD_ids();
    if (ids === '' || value === '') return;
    JSer.post('~.jd?~=doBatChange@Update', {__JDiy_Param__: field + ',' + value, ids: ids, __JDiy_Table__: d.table, isJDiyTable: d.isjdiytable}, function (r) {
        if (r === 'success') JSer.url().set('JD_Status', 'successUpdate').go(); else alert(r);
    });
}

/* A sort form: the rows' position inputs [data-id] give the order of sortIds. */
function JD_sortIds(f) {
    var rows = JSer('input[data-id]').sort(function (a, b) { return a.value - b.value; });
    f.sortIds.value = rows.map(function (i) { return i.dataset.id; }).join(',');
    return true;
}

/* Before the input form is posted: checkbox groups into their field ("q": quoted SQL list), passwords as MD5. */
function JD_input(f) {
    JSer('input[data-join]').forEach(function (h) {
        var q = h.dataset.join === 'q' ? "'" : '';
        var v = JSer('input[name="_' + h.name + '"]:checked').map(function (c) { return q + c.value + q; }).join(',');
        h.value = v || (q ? "''" : '');
    });
    JSer('input[data-md5]').forEach(function (p) { if (p.value) f[p.dataset.md5].value = JD_md5(p.value); });
    return true;
}

/* The editor field's picture: uploaded through imageUp@Jde and added to the text as an img tag. */
function JD_editorImage(input, area) {
    var fd = new FormData(), x = new XMLHttpRequest();
    fd.append('upfile', input.files[0]);
    x.open('POST', '~.jd?~=imageUp@Jde');
    x.onload = function () {
        var r = eval('(' + x.responseText + ')');
        if (r.state === 'SUCCESS') JSer('#' + area)[0].value += '<img src="' + r.url + '">'; else alert(r.state);
    };
    x.send(fd);
}

/* MD5 (hex, 32 characters) of the UTF-8 text, as the server's Sec.MD5Encrypt(s, 32). */
function JD_md5(str) {
    var s = unescape(encodeURIComponent(str)), n = s.length, w = [], k = [], i, j;
    var r = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], h = [0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476];
    for (i = 0; i < 64; i++) k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
    var len = (((n + 8) >> 6) + 1) * 16;
    for (i = 0; i < len; i++) w[i] = 0;
    for (i = 0; i < n; i++) w[i >> 2] |= s.charCodeAt(i) << ((i % 4) * 8);
    w[n >> 2] |= 0x80 << ((n % 4) * 8);
    w[len - 2] = n * 8;
    for (i = 0; i < len; i += 16) {
        var a = h[0], b = h[1], c = h[2], d = h[3];
        for (j = 0; j < 64; j++) {
            var f, g;
            if (j < 16) { f = (b & c) | (~b & d); g = j; }
            else if (j < 32) { f = (d & b) | (~d & c); g = (5 * j + 1) % 16; }
            else if (j < 48) { f = b ^ c ^ d; g = (3 * j + 5) % 16; }
            else { f = c ^ (b | ~d); g = (7 * j) % 16; }
            var t = d, x = (a + f + k[j] + w[i + g]) | 0, sh = r[(j >> 4) * 4 + j % 4];
            d = c; c = b; b = (b + ((x << sh) | (x >>> (32 - sh)))) | 0; a = t;
        }
        h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
    }
    var hex = '';
    for (i = 0; i < 16; i++) hex += ('0' + ((h[i >> 2] >>> ((i % 4) * 8)) & 255).toString(16)).slice(-2);
    return hex;
}

document.addEventListener('DOMContentLoaded', function () {
    var st = new URL(location.href).searchParams.get('JD_Status'), s = document.getElementById('JD_Status');
    if (st && s) s.textContent = JD_MSG[st] || st;
    JSer('tr[name=d2t]').forEach(function (tr) {
        tr.addEventListener('click', function (e) {
            if (e.target.closest('[noEvt]')) return;
            var id = tr.id.substring(1), son = document.getElementById('son_' + id), img = document.getElementById('img_' + id);
            if (!son) return;
            var open = son.style.display === 'none';
            son.style.display = open ? '' : 'none';
            if (img) img.src = '../JDiy_bin/img/tree_' + (open ? 'c' : 'o') + '.gif';
        });
    });
    JSer('tr[href], td[href]').forEach(function (tr) {
        tr.addEventListener('dblclick', function () { location.href = tr.getAttribute('href'); });
    });
    JSer('[dataid]').forEach(function (a) {
        a.addEventListener('click', function (e) { e.preventDefault(); JD_delete(a); });
    });
});
