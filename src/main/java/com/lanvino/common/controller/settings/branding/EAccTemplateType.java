package com.lanvino.common.controller.settings.branding;

/**
 * Where an account template comes from: the built-in generic ones, the brand, or a provisioning server.
 */
public enum EAccTemplateType
{
	Generic,
	Branded,
	Provisioned
}
