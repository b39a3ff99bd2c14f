// The stand-in asset pack's paywall script: it shows the state the app pushes
// (richie.paywallContext) and sends the reader's choices to the app (RichieAndroidPaywallJSI).
window.richie = window.richie || {};

function post(name, payload) {
  RichieAndroidPaywallJSI.postMessage(JSON.stringify({name: name, payload: payload}));
}

function show(id, value) {
  var element = document.getElementById(id);
  if (element) { element.textContent = value; }
}

richie.onPaywallContextUpdate = function (context) {
  var left = context.articleCount;
  show("meter", context.articleAccess === "metered" ? left + (left === 1 ? " free article left" : " free articles left") : "");
  show("user", context.isSignedIn ? "Signed in as " + (context.userName || "") : "");
  var list = document.getElementById("products");
  if (!list) { return; }
  list.innerHTML = "";
  (context.products || []).forEach(function (product) {
    var button = document.createElement("button");
    var state = product.state === "purchased" ? " (owned)" : product.state === "purchasing" ? " ..." : "";
    button.textContent = (product.title || product.id) + (product.price ? " " + product.price : "") + state;
    button.disabled = product.state === "purchased" || product.state === "purchasing" || context.isRestoring;
    button.onclick = function () { post("purchase_iap", product.id); };
    list.appendChild(button);
  });
};

document.addEventListener("DOMContentLoaded", function () {
  if (richie.paywallContext) { richie.onPaywallContextUpdate(richie.paywallContext); }
});

// Signs in on the stand-in server; the app takes the account's token from did_sign_in.
function signIn(form) {
  var request = new XMLHttpRequest();
  request.open("POST", "{base}login/token");
  request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
  request.onload = function () {
    if (request.status !== 200) { show("error", "Wrong user name or password."); return; }
    var account = JSON.parse(request.responseText);
    post("did_sign_in", {email: account.email, userID: account.sub, userToken: account.token});
  };
  request.onerror = function () { show("error", "No connection to the server."); };
  request.send("username=" + encodeURIComponent(form.username.value) + "&password=" + encodeURIComponent(form.password.value));
  return false;
}
