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

/* A delete anchor [dataid]: the page's body carries data-isjdiytable, data-isc and data-ldallowed. */
function JD_delete(a) {
    if (!confirm(a.getAttribute('dataabort') ? '确定删除？（' + a.getAttribute('dataabort') + '）' : '确定删除？')) return;
    var d = document.body.dataset;
    JD_submit('doDelete@Update', {
        __JDiy_Table__: a.getAttribute('datatable'), ids: "'" + a.getAttribute('dataid') + "'",
        isJDiyTable: d.isjdiytable || '0', isc: d.isc || '0', ldAllowed: d.ldallowed || '0'
    });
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
    JSer('[dataid]').forEach(function (a) {
        a.addEventListener('click', function (e) { e.preventDefault(); JD_delete(a); });
    });
});
