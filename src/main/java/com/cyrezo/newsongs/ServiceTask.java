package com.cyrezo.newsongs;

/** (Skeleton: filled by the audio cache work.) */
class ServiceTask {
}
