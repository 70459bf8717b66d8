package com.garrobex.blend;

/**
 * Actions of the screen that shows the device's web pages, used by the back key and the page.
 */
public interface ConnectionCallbacks {

    public void exit();

    public void cancelExit();

    public void loadDashboard();

    public String getDashboardUrl();

    public String getCurrentUrl();

    void fileManagerBack();

    void showLoginPrompt();

    void showErrorReport();
}
