package com.garrobex.blend.service;

/**
 * Runs one download on an executor thread.
 */
class DownloadTask implements Runnable {

    final DownloadContentService service;
    final int requestId;
    final String url;
    final String credential;
    final String personalToken;
    final String enterpriseToken;

    DownloadTask(DownloadContentService service, int requestId, String url, String credential, String personalToken,
                 String enterpriseToken) {
        this.service = service;
        this.requestId = requestId;
        this.url = url;
        this.credential = credential;
        this.personalToken = personalToken;
        this.enterpriseToken = enterpriseToken;
    }

    @Override
    public void run() {
        // Set to true before the download so the copy loop finds a value. A cancel stored earlier
        // for this id is kept.
        service.cancelFlags.putIfAbsent(requestId, true);
        service.downloadFile(service, url, credential, personalToken, enterpriseToken, requestId);
    }
}
