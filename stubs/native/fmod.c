/*
 * Stand-in for the FMOD sound libraries (libfmod and libfmodstudio are both built from
 * this file). The Java side calls none of their functions; the stand-in exists so that
 * DownloadActivity can load them. It plays no sound.
 */
