package com.jetbrains.codeWithMe.license

// A licence key; its checks are reached only through MemberResolver
class LicenseKey(val key: String)

// Verifies certificate chains against the given root certificates; its members are reached only through MemberResolver
class CertificateVerifier(val rootCertificates: List<ByteArray>)
