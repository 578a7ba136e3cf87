/*
 * One PCM chunk on a queue; null data marks the stream's end.
 */
package com.lanvino.voip.mediatest;

class SampleBuffer
{
  public byte[] data;
}
