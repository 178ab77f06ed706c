/*
 * Encrypts and decrypts UTF-8 strings with AES/ECB/PKCS5Padding and carries the ciphertext as
 * Base64. The Context overloads derive the key from the package name and pass it to the byte-array
 * overloads. Each byte-array overload builds a fresh Cipher per call, so calls share no cipher
 * state.
 */
package com.obtenor.paint.utils

import android.content.Context

import java.nio.charset.Charset
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AES_ECB_Cipher {
    @Throws(
    Exception::class)
    fun decrypt(context: Context, base: String): String {
        //加密密钥
        val key: ByteArray = context.packageName.substring(0, 16).toByteArray(Charset.forName("UTF-8"))
        //解密
        return String(decrypt(key, Base64.getDecoder().decode(base)), Charset.forName("UTF-8"))
    }

    fun encrypt(context: Context, info: String): String {
        //加密密钥
        val key: ByteArray = context.packageName.substring(0, 16).toByteArray(Charset.forName("UTF-8"))
        //加密
        return Base64.getEncoder().encodeToString(encrypt(key, info.toByteArray(Charset.forName("UTF-8"))))
    }

    //加密算法
    private const val CIPHER_NAME = "AES/ECB/PKCS5Padding"

    @Throws(
    Exception::class)
    fun decrypt(key: ByteArray, input: ByteArray): ByteArray {
        val cipher: Cipher = Cipher.getInstance(CIPHER_NAME)
        //构建秘钥
        val keySpec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.DECRYPT_MODE, keySpec)
        return cipher.doFinal(input)
    }

    //加密
    @Throws(
    Exception::class)
    fun encrypt(key: ByteArray, input: ByteArray): ByteArray {
        val cipher: Cipher = Cipher.getInstance(CIPHER_NAME)
        val keySpec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        return cipher.doFinal(input)
    }
}
