/*
 * Stand-in for com.artifex.mupdfdemo.AsyncTask, the MuPDF Android demo's own copy of Android's
 * AsyncTask (no registry serves it). It forwards to android.os.AsyncTask.
 */
package com.artifex.mupdfdemo;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
