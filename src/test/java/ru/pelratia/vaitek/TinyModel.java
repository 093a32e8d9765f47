/*
 * Builds a GGUF model file in two in-memory buffers and writes them out. The header buffer gets
 * the header, metadata entries and tensor descriptions; the data buffer gets the float weights.
 * Calls must come in this order: header counts, every metadata entry, then every tensor, because
 * tensor descriptions follow the metadata in the header. Each tensor records its offset inside the
 * data section, and the header is padded to 32 bytes so that the data section starts where those
 * offsets expect.
 */
package ru.pelratia.vaitek;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** Writes a tiny llama GGUF (v3, F32) with random weights that llama.cpp really runs. */
final class TinyModel {
    /**
     * VOCAB is 260: three special tokens, 256 byte tokens and one more token, matching the token
     * lists written below.
     */
    private static final int EMBD = 64, LAYERS = 2, HEADS = 4, FF = 128, VOCAB = 3 + 256 + 1;

    /**
     * Header, metadata and tensor descriptions, in file order.
     */
    private final ByteArrayOutputStream head = new ByteArrayOutputStream();
    /**
     * Tensor values, each padded to 32 bytes; offsets written in the header are positions in this
     * buffer.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Fixed seed, so every call writes the same weights.
     */
    private final Random random = new Random(7);

    static void write(File file) throws IOException {
        TinyModel model = new TinyModel();
        // The counts must match the calls below: 2 + 9 × 2 = 20 tensors (token_embd and
        // output_norm, plus nine per layer) and 10 metadata entries.
        model.u32(0x46554747).u32(3).u64(2 + 9L * LAYERS).u64(10);
        // Each entry is its key, a type code and then the value; an array gives an element type
        // and a count before its elements.
        model.str("general.architecture").u32(8).str("llama");
        model.str("llama.context_length").u32(4).u32(4096);
        model.str("llama.embedding_length").u32(4).u32(EMBD);
        model.str("llama.block_count").u32(4).u32(LAYERS);
        model.str("llama.feed_forward_length").u32(4).u32(FF);
        model.str("llama.attention.head_count").u32(4).u32(HEADS);
        model.str("llama.attention.layer_norm_rms_epsilon").u32(6).f32(1e-5f);
        model.str("tokenizer.ggml.model").u32(8).str("llama");
        model.str("tokenizer.ggml.tokens").u32(9).u32(8).u64(VOCAB).str("<unk>").str("<s>").str("</s>");
        // The 256 byte tokens follow the three specials, in byte order.
        for (int b = 0; b < 256; b++) model.str(String.format("<0x%02X>", b));
        model.str("\u2581");
        // One type per token, in the same order as the token list: three specials, 256 byte tokens
        // and the last token.
        model.str("tokenizer.ggml.token_type").u32(9).u32(5).u64(VOCAB).u32(2).u32(3).u32(3);
        for (int b = 0; b < 256; b++) model.u32(6);
        model.u32(1);
        // The embedding is the output too: zero rows keep greedy sampling off the special tokens.
        model.tensor("token_embd.weight", 3, EMBD, VOCAB);
        // Norm weights are all ones.
        model.tensor("output_norm.weight", -1, EMBD);
        for (int n = 0; n < LAYERS; n++) {
            model.tensor("blk." + n + ".attn_norm.weight", -1, EMBD);
            for (String part : new String[] {"attn_q", "attn_k", "attn_v", "attn_output"}) {
                // Attention matrices are square, EMBD × EMBD, and fully random.
                model.tensor("blk." + n + "." + part + ".weight", 0, EMBD, EMBD);
            }
            model.tensor("blk." + n + ".ffn_norm.weight", -1, EMBD);
            model.tensor("blk." + n + ".ffn_gate.weight", 0, EMBD, FF);
            model.tensor("blk." + n + ".ffn_up.weight", 0, EMBD, FF);
            model.tensor("blk." + n + ".ffn_down.weight", 0, FF, EMBD);
        }
        while (model.head.size() % 32 != 0) model.head.write(0);
        // The header has already been padded to 32 bytes, so the data starts aligned and each
        // tensor's offset is right.
        try (FileOutputStream out = new FileOutputStream(file)) {
            model.head.writeTo(out);
            model.data.writeTo(out);
        }
    }

    /** A tensor of dims (input first); zeroRows leading rows are 0, -1 means all ones (a norm). */
    private void tensor(String name, int zeroRows, long... dims) {
        // Writes the tensor's name, dimension count and dimensions, and multiplies them to get the
        // element count.
        str(name).u32(dims.length);
        long count = 1;
        for (long dim : dims) {
            u64(dim);
            count *= dim;
        }
        // A type of 0 for these F32 values, then the offset, which is the data buffer's size
        // before this tensor is added.
        u32(0).u64(data.size());
        // token_embd has 64 × 260 = 16640 floats, 66560 bytes; the int cast works only while a
        // tensor stays this small.
        ByteBuffer values = ByteBuffer.allocate((int) count * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = 0; i < count; i++) {
            // With dims[0] as the row length, the first zeroRows × dims[0] values are zero; for
            // token_embd that is 3 × 64 = 192 values, covering tokens 0 to 2. The rest are
            // Gaussian scaled by 0.3.
            values.putFloat(zeroRows < 0 ? 1f : i < zeroRows * dims[0] ? 0f : (float) random.nextGaussian() * 0.3f);
        }
        data.writeBytes(values.array());
        while (data.size() % 32 != 0) data.write(0);
    }

    private TinyModel str(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Strings are a 64-bit byte length followed by their UTF-8 bytes, with no terminator.
        u64(bytes.length);
        head.writeBytes(bytes);
        return this;
    }

    private TinyModel u32(int value) {
        // All numbers are written little-endian into the header buffer; the data buffer is filled
        // only by tensor().
        head.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
        return this;
    }

    private TinyModel f32(float value) {
        // A float is written as its raw IEEE bits through u32.
        return u32(Float.floatToIntBits(value));
    }

    private TinyModel u64(long value) {
        head.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
        return this;
    }
}
