package com.cyrezo.newsongs;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's details. (Skeleton: filled by the track info work.)
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, Void> {
}
