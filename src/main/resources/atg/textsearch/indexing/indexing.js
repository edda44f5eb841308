// Auto Refresh of the IndexingOutputConfig admin page: while the checkbox is checked, counts down
// in the refresh span, then fetches the status URL, puts its status span and activelyIndexing
// value into the page, calls the callback and starts again.

var indexingCountDown = null;
var indexingTimer = null;
var indexingSecondsLeft = 0;

function eventTrigger(e) {
  e = e || window.event;
  return e.target || e.srcElement;
}

function startCountDown(statusUrl, statusSpanId, refreshSpanId, checkboxId, callback, seconds) {
  indexingCountDown = {
    statusUrl: statusUrl,
    statusSpanId: statusSpanId,
    refreshSpanId: refreshSpanId,
    checkboxId: checkboxId,
    callback: callback,
    seconds: seconds
  };
  startRefreshTimer();
}

function startRefreshTimer() {
  stopRefreshTimer();
  if (!indexingCountDown) {
    return;
  }
  indexingSecondsLeft = indexingCountDown.seconds;
  indexingTimer = setInterval(countDown, 1000);
}

function stopRefreshTimer() {
  if (indexingTimer) {
    clearInterval(indexingTimer);
    indexingTimer = null;
  }
  showSecondsLeft("");
}

function showSecondsLeft(text) {
  var span = indexingCountDown && document.getElementById(indexingCountDown.refreshSpanId);
  if (span) {
    span.innerHTML = text;
  }
}

function countDown() {
  var box = document.getElementById(indexingCountDown.checkboxId);
  if (!box || !box.checked) {
    stopRefreshTimer();
    return;
  }
  indexingSecondsLeft--;
  if (indexingSecondsLeft > 0) {
    showSecondsLeft("Refreshing in " + indexingSecondsLeft + " seconds");
    return;
  }
  clearInterval(indexingTimer);
  indexingTimer = null;
  showSecondsLeft("Refreshing...");
  var request = new XMLHttpRequest();
  request.onreadystatechange = function () {
    if (request.readyState != 4) {
      return;
    }
    if (request.status == 200) {
      var fresh = new DOMParser().parseFromString(request.responseText, "text/html");
      var freshStatus = fresh.getElementById(indexingCountDown.statusSpanId);
      var status = document.getElementById(indexingCountDown.statusSpanId);
      if (freshStatus && status) {
        status.innerHTML = freshStatus.innerHTML;
      }
      var freshActive = fresh.getElementById("activelyIndexing");
      var active = document.getElementById("activelyIndexing");
      if (freshActive && active) {
        active.value = freshActive.value;
      }
    }
    if (indexingCountDown.callback) {
      indexingCountDown.callback();
    }
    if (box.checked) {
      startRefreshTimer();
    } else {
      stopRefreshTimer();
    }
  };
  request.open("GET", indexingCountDown.statusUrl, true);
  request.send();
}
