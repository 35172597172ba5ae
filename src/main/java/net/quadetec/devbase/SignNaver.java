package net.quadetec.devbase;

/**
 * Naver sign-in is not supported on this project: DevBase.getSign(NAVER) never creates one.
 */
public class SignNaver extends SignBase implements Sign {
}
