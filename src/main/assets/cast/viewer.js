// Shows the cast note and polls for saved changes. Links to the app's server (/api/...) are made
// relative, so they go through this cast's own path.
(function () {
    var title = document.getElementById('title');
    var state = document.getElementById('state');
    var content = document.getElementById('content');
    var revision = 0;

    function show(note) {
        var name = note.title && note.title.trim() ? note.title.trim() : '无标题笔记';
        title.textContent = name;
        document.title = name;
        // An inert document: nothing in it loads or runs until its nodes are moved in.
        var parsed = new DOMParser().parseFromString(note.html || '', 'text/html');
        parsed.querySelectorAll('[src^="/api/"], [href^="/api/"]').forEach(function (element) {
            ['src', 'href'].forEach(function (attribute) {
                var value = element.getAttribute(attribute);
                if (value && value.indexOf('/api/') === 0) element.setAttribute(attribute, value.substring(1));
            });
        });
        content.textContent = '';
        while (parsed.body.firstChild) content.appendChild(document.adoptNode(parsed.body.firstChild));
        revision = note.revision;
    }

    function poll() {
        fetch('note', {cache: 'no-store'}).then(function (response) {
            if (response.status === 404) throw new Error('ended');
            if (!response.ok) throw new Error('failed');
            return response.json();
        }).then(function (note) {
            if (note.revision !== revision) show(note);
            state.textContent = '局域网投屏 · 已保存的修改会自动显示';
            setTimeout(poll, 2000);
        }).catch(function (error) {
            if (error.message === 'ended') {
                state.textContent = '投屏已结束';
                return;
            }
            state.textContent = '连接中断，正在重试…';
            setTimeout(poll, 5000);
        });
    }

    poll();
})();
