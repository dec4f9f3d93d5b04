package com.briviren.mohannad_alayash;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Bridge WebView client that answers each request from the in-memory vault. What the vault does
 * not hold goes on to Capacitor's own handling.
 */
public class SecureVaultWebViewClient extends BridgeWebViewClient {

    private final VaultManager vaultManager;

    public SecureVaultWebViewClient(Bridge bridge, VaultManager vaultManager) {
        super(bridge);
        this.vaultManager = vaultManager;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = vaultManager.interceptRequest(request.getUrl());
        if (response != null) {
            return response;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
