// Shared by the chart pages, which the app loads with a bridge named Android whose getData()
// returns the page's data as JSON (see hu.e77.droid.enaplo.webviewinterop).
var SVGNS = "http://www.w3.org/2000/svg";

function el(name, attrs, parent) {
  var e = document.createElementNS(SVGNS, name);
  for (var k in attrs) { if (attrs.hasOwnProperty(k)) e.setAttribute(k, attrs[k]); }
  if (parent) parent.appendChild(e);
  return e;
}

function text(parent, x, y, str, attrs) {
  var a = { x: x, y: y, "font-size": 12, fill: "#212121" };
  for (var k in attrs) { if (attrs.hasOwnProperty(k)) a[k] = attrs[k]; }
  var t = el("text", a, parent);
  t.textContent = str;
  return t;
}

function noData() {
  document.getElementById("chart").innerHTML = "<div id=\"nodata\">Nincs megjeleníthető adat a kiválasztott időszakban.</div>";
}

// The parsed answer of Android.getData(), or null where there is none.
function readData() {
  try { return JSON.parse(Android.getData()); } catch (e) { return null; }
}

// The pie pages: [{"name":"...","y":count},...] in the order low, good, high.
var PIE_COLORS = ["#d32f2f", "#388e3c", "#fbc02d"];

function drawPie() {
  var data = readData();
  if (!data || data.length === 0) { noData(); return; }

  var total = 0;
  for (var i = 0; i < data.length; i++) total += Number(data[i].y) || 0;
  if (total <= 0) { noData(); return; }

  var size = Math.max(120, Math.min((window.innerWidth || 0) - 16, 260));
  var r = size / 2 - 4, cx = size / 2, cy = size / 2;
  var svg = el("svg", { width: size, height: size, viewBox: "0 0 " + size + " " + size });
  var angle = -Math.PI / 2;
  var legendHtml = "";
  for (var j = 0; j < data.length; j++) {
    var v = Number(data[j].y) || 0;
    var color = PIE_COLORS[j % PIE_COLORS.length];
    var pct = Math.round(v * 100 / total);
    legendHtml += "<div><i style=\"background:" + color + "\"></i>" + data[j].name + ": " + v + " (" + pct + "%)</div>";
    if (v <= 0) continue;
    if (v >= total) {
      el("circle", { cx: cx, cy: cy, r: r, fill: color }, svg);
      continue;
    }
    var end = angle + 2 * Math.PI * v / total;
    var x1 = cx + r * Math.cos(angle), y1 = cy + r * Math.sin(angle);
    var x2 = cx + r * Math.cos(end), y2 = cy + r * Math.sin(end);
    var large = (end - angle) > Math.PI ? 1 : 0;
    el("path", { d: "M" + cx + "," + cy + " L" + x1 + "," + y1 + " A" + r + "," + r + " 0 " + large + ",1 " + x2 + "," + y2 + " Z",
                 fill: color, stroke: "#ffffff", "stroke-width": 1 }, svg);
    angle = end;
  }
  document.getElementById("chart").appendChild(svg);
  document.getElementById("legend").innerHTML = legendHtml;
}
