package me.welletec.whatswebbycreasoft.service;

import android.content.Context;

class BACrashReport {
    BACrashReport(Context context) {}
    void ReportHandler(String s) {}
}
