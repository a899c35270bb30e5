package com.evviro.app;

/**
 * Status payload that BaseActivity hands to onUpdateEBikeInfo; it carries no fields yet.
 */
public class EPayloadInfo
{
}
