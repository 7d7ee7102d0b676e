package app.payment;

/** Progress of a file download; MessageProxy passes none. */
interface ConnectionCallback {
}
