/*
 * Supplies the JsonParser from SdkModule, with no other dependency. get() calls the module every
 * time, and the static provideJsonParser throws a NullPointerException on a null result. The
 * component makes the parser a single shared instance through DoubleCheck.
 */
package app.di;

import app.core.JsonParser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JsonParserFactory implements Factory<JsonParser> {
  private final SdkModule module;

  public JsonParserFactory(SdkModule module) {
    this.module = module;
  }

  @Override
  public JsonParser get() {
    return provideJsonParser(module);
  }

  public static JsonParserFactory create(SdkModule module) {
    return new JsonParserFactory(module);
  }

  public static JsonParser provideJsonParser(SdkModule instance) {
    return Preconditions.checkNotNull(instance.provideJsonParser(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
