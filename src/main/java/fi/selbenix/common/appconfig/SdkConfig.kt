package fi.selbenix.common.appconfig

/**
 * An SDK's part of the app configuration (see AppconfigStore).
 */
interface SdkConfig
