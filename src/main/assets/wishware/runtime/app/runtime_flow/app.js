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

load("runtime_flow.json", function (data, content) {
  var totals = Object.keys(data.totals).map(function (key) { return key + " " + data.totals[key]; });
  content.appendChild(element("p", "Gateway " + (data.gateway.running ? "running, pid " + data.gateway.pid : "stopped") +
    ". Flow: " + data.flow.join(" → ") + ". Runs: " + data.runs_total + (totals.length ? " (" + totals.join(", ") + ")" : "") + "."));
  section(content, "Latest runs");
  table(content, [["Run", function (r) { return r.run_id; }], ["Status", function (r) { return r.status; }],
    ["Steps", function (r) { return r.steps.map(function (s) { return s.event; }).join(" → "); }],
    ["Started", function (r) { return r.steps.length ? r.steps[0].ts : ""; }],
    ["Chars in/out", function (r) { return r.input_chars + " / " + r.output_chars; }],
    ["Delivery", function (r) { return r.delivery_id; }], ["Request", function (r) { return r.request_id; }]], data.runs);
});
