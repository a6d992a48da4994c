/*
 * Kotlin builder DSL over the ByteStringStore protobuf builder: _create wraps an existing builder,
 * the data property reads and writes straight through to it, and _build turns the builder's
 * current state into the built message.
 */
package unnamed

import com.google.protobuf.ByteString

object ByteStringStoreKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: ByteStringStoreOuterClass.ByteStringStore.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): ByteStringStoreOuterClass.ByteStringStore = _builder.build()

    public var data: ByteString
      @JvmName("getData")
      get() = _builder.getData()
      @JvmName("setData")
      set(value) {
        _builder.setData(value)
      }
  }
}
