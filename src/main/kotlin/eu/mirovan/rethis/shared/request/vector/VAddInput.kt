package eu.mirovan.rethis.shared.request.vector

/**
 * The vector VADD stores: as raw little-endian 32-bit floats (`FP32 blob`), or as numbers
 * (`VALUES n v1 ... vn`).
 */
sealed class VAddInput {
    class Fp32(val blob: ByteArray) : VAddInput()
    data class Values(val values: List<Double>) : VAddInput()
}
