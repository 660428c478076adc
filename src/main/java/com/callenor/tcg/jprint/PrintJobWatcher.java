/*
 * Logs, at debug level, each lifecycle event the print service reports for a job it is attached
 * to: data sent, completed, failed, cancelled, attention needed, and the final no-more-events
 * notice. It does not act on any event, so job failures show only in the log.
 */
package com.callenor.tcg.jprint;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import scc.tcg.eas.log.InetLogger;

public class PrintJobWatcher implements PrintJobListener {

    InetLogger ILog = InetLogger.create("PrintJobWatcher", "2EF6637E81");

    @Override
    public void printDataTransferCompleted(PrintJobEvent pje) {
        ILog.debug("printDataTransferCompleted(...)", pje.toString());
    }

    @Override
    public void printJobCompleted(PrintJobEvent pje) {
        ILog.debug("printJobCompleted(...)", pje.toString());
    }

    @Override
    public void printJobFailed(PrintJobEvent pje) {
        ILog.debug("printJobFailed(...)", pje.toString());
    }

    @Override
    public void printJobCanceled(PrintJobEvent pje) {
        ILog.debug("printJobCanceled(...)", pje.toString());
    }

    @Override
    public void printJobNoMoreEvents(PrintJobEvent pje) {
        ILog.debug("printJobNoMoreEvents(...)", pje.toString());
    }

    @Override
    public void printJobRequiresAttention(PrintJobEvent pje) {
        ILog.debug("printJobRequiresAttention(...)", pje.toString());
    }

}
