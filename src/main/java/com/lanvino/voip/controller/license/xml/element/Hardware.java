package com.lanvino.voip.controller.license.xml.element;

/**
 * The Hardware element of the machine information; the client sends it empty.
 */
public class Hardware {
}
