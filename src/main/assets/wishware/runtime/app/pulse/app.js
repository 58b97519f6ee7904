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

load("pulse.json", function (data, content) {
  var gateway = data.gateway;
  section(content, "Gateway");
  table(content, [["Field", function (r) { return r[0]; }], ["Value", function (r) { return r[1]; }]], [
    ["State", gateway.running ? "running" : "stopped"], ["Pid", gateway.pid], ["Floop", gateway.loop],
    ["Port", gateway.port], ["Path", gateway.path], ["Started", gateway.started_at],
    ["Active runs", data.runs.active], ["Runs since start", data.runs.total], ["Module errors", data.reactor.module_errors]]);
  section(content, "Counts");
  table(content, [["Item", function (r) { return r[0]; }], ["Count", function (r) { return r[1]; }]], [
    ["Deliveries", data.counts.deliveries], ["Bus events", data.counts.bus_events],
    ["Sessions in memory", data.counts.memory_sessions], ["Memory entries", data.counts.memory_entries]]);
  section(content, "Recent deliveries");
  table(content, [["Time", function (r) { return r.ts; }], ["Delivery", function (r) { return r.delivery_id; }],
    ["Run", function (r) { return r.run_id; }], ["Preview", function (r) { return r.preview; }]], data.recent_deliveries);
  section(content, "Recent bus events");
  table(content, [["Time", function (r) { return r.ts; }], ["Type", function (r) { return r.type; }],
    ["Channel", function (r) { return r.channel; }], ["Context", function (r) { return r.context_id; }]], data.recent_events);
  section(content, "Gateway log");
  content.appendChild(element("pre", data.log_tail.length ? data.log_tail.join("\n") : "Empty."));
});
