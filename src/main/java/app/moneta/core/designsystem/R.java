package app.moneta.core.designsystem;

public final class R {
  private R() {}
}
