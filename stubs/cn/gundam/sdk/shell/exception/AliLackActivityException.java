// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt).
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}
