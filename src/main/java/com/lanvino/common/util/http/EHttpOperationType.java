package com.lanvino.common.util.http;

/**
 * The request an HttpOperation sends. EHttpMakeDir is WebDAV MKCOL; EHttpPost4Simplified posts a
 * file streamed in chunks with its own credentials (simplified client logs).
 */
public enum EHttpOperationType
{
    EHttpGet,
    EHttpPost,
    EHttpPut,
    EHttpHead,
    EHttpMakeDir,
    EHttpPost4Simplified
}
