window.mktNative = true;
