/*
 * Encrypts and decrypts frames with AES-256-GCM, laying each frame out as its 12-byte nonce
 * followed by the ciphertext and 128-bit tag, so decrypt reads the nonce back from the front.
 */
package com.elteren.grokdesk.remote

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object RemoteFrameCrypto {
  fun encrypt(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
    require(key.size == 32) { "The remote pairing key must be 256 bits." }
    require(nonce.size == 12) { "AES-GCM requires a 96-bit nonce." }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    return nonce + cipher.doFinal(plaintext)
  }

  fun decrypt(frame: ByteArray, key: ByteArray): ByteArray {
    require(key.size == 32) { "The remote pairing key must be 256 bits." }
    // 28 is the 12-byte nonce plus the 16-byte tag, which is the size of a frame with empty
    // plaintext.
    require(frame.size >= 28) { "The encrypted remote frame is invalid." }
    val nonce = frame.copyOfRange(0, 12)
    val ciphertextAndTag = frame.copyOfRange(12, frame.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    // doFinal throws AEADBadTagException when the key is wrong or the frame was altered.
    return cipher.doFinal(ciphertextAndTag)
  }
}
