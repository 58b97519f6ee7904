"use strict";
// Fetches the projection next to this page (served by the app's LoopbackServer) and renders it.
function element(tag, text) {
  var node = document.createElement(tag);
  if (text !== undefined && text !== null) node.textContent = String(text);
  return node;
}
function section(parent, title) {
  parent.appendChild(element("h2", title));
}
function table(parent, columns, rows) {
  if (!rows.length) { parent.appendChild(element("p", "None.")); return; }
  var result = element("table"), head = element("tr");
  columns.forEach(function (column) { head.appendChild(element("th", column[0])); });
  result.appendChild(head);
  rows.forEach(function (row) {
    var line = element("tr");
    columns.forEach(function (column) { line.appendChild(element("td", column[1](row))); });
    result.appendChild(line);
  });
  parent.appendChild(result);
}
function load(url, render) {
  var status = document.getElementById("status"), request = new XMLHttpRequest();
  request.open("GET", url);
  request.onload = function () {
    var data;
    try { data = JSON.parse(request.responseText); } catch (error) { status.textContent = "Invalid JSON (HTTP " + request.status + ")"; return; }
    if (request.status !== 200) { status.textContent = data.error || "HTTP " + request.status; return; }
    status.textContent = "Generated " + data.generated_at;
    render(data, document.getElementById("content"));
  };
  request.onerror = function () { status.textContent = "Could not reach the local server."; };
  request.send();
}

load("tokenwatch.json", function (data, content) {
  var scope = data.scope;
  content.appendChild(element("p", "Floop " + (scope.floop || "none") + " (" + scope.floop_source + "), " +
    scope.usage_records_included + " of " + scope.usage_records_total + " usage records from " + scope.path + "."));
  section(content, "Agents");
  table(content, [["Agent", function (r) { return r.id; }], ["Profile", function (r) { return r.profile; }],
    ["Provider", function (r) { return r.provider; }], ["Model", function (r) { return r.model; }],
    ["Cached calls", function (r) { return (data.cacheview_records[r.id] || []).length; }]], data.agents);
  section(content, "Latest usage");
  table(content, [["Time", function (r) { return r.ts; }], ["Agent", function (r) { return r.agent; }],
    ["Model", function (r) { return r.model; }], ["Input", function (r) { return r.input_tokens; }],
    ["Output", function (r) { return r.output_tokens; }], ["Total", function (r) { return r.total_tokens; }],
    ["ms", function (r) { return r.duration_ms; }]], data.usage_records.slice(-50).reverse());
  section(content, "Warnings");
  table(content, [["Warning", function (r) { return r; }]], data.warnings);
});
